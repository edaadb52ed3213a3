package ru.valvario.catalog.spi.computeengine;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;

/**
 * Compute engine operation factory. This factory can create an operation for Iceberg table and convert compute engine
 * task result to the unified compute engine operation result.
 */
public interface CatalogComputeEngineOperationFactory {
    /**
     * Get operation short name.
     * @return operation short name
     */
    String name();

    /**
     * Get a set of supported object types.
     * @return a set of supported object types
     */
    Set<CatalogComputeEngineOperationObjectType> supportedObjectTypes();

    /**
     * Check if a table should be loaded before creating an operation.
     * @return {@code true} if a table should be loaded; otherwise, {@code false}
     */
    boolean loadTable();

    /**
     * Create an operation for table.
     * @param table target table
     * @return operation being created
     */
    CatalogComputeEngineOperation createTableOperation(CatalogTable table);

    /**
     * Create a result aggregator which will process tasks result.
     * @return result aggregator
     */
    ComputeEngineResultAggregator createResultAggregator();

    /**
     * Parse a positive integer parameter.
     *
     * @param parameters all parameters
     * @param parameterName parameter name
     * @param defaultValue default value if the parameter was missing
     *
     * @throws ru.valvario.catalog.spi.exception.CatalogBadRequestException if the value cannot be parsed
     *      or is not a positive number
     *
     * @return parameter value or default value
     */
    static int parsePositiveIntegerParameter(
            Map<String, String> parameters,
            String parameterName,
            int defaultValue) {
        // The default is checked against the positivity rule below as well, so a default below 1
        // makes the call throw even when the parameter is absent.
        int parameterValue = defaultValue;

        // Only a missing key counts as absent. A key that is present with a blank value is still
        // parsed and rejected as unparsable.
        String value = parameters.get(parameterName);
        if (value != null) {
            try {
                // Values outside the int range fail here and are reported as a parse error. "0"
                // and "-5" parse fine and are rejected by the positivity check instead.
                parameterValue = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                throw new CatalogBadRequestException(
                        String.format("Cannot parse \"%s\" parameter: %s", parameterName, value));
            }
        }

        // Zero is rejected, so the accepted range is 1 to Integer.MAX_VALUE.
        if (parameterValue < 1) {
            throw new CatalogBadRequestException(
                    String.format("Parameter \"%s\" must be positive: %s", parameterName, parameterValue));
        }

        return parameterValue;
    }

    /**
     * Parse a positive long parameter.
     *
     * @param parameters all parameters
     * @param parameterName parameter name
     * @param defaultValue default value if the parameter was missing
     *
     * @throws ru.valvario.catalog.spi.exception.CatalogBadRequestException if the value cannot be parsed
     *      or is not a positive number
     *
     * @return parameter value or default value
     */
    static long parsePositiveLongParameter(
            Map<String, String> parameters,
            String parameterName,
            long defaultValue) {
        // This works like the int variant, but over the long range. Overflow past Long.MAX_VALUE
        // is reported as a parse error, and values below 1 are rejected.
        long parameterValue = defaultValue;

        String value = parameters.get(parameterName);
        if (value != null) {
            try {
                parameterValue = Long.parseLong(value);
            } catch (NumberFormatException ex) {
                throw new CatalogBadRequestException(
                        String.format("Cannot parse \"%s\" parameter: %s", parameterName, value));
            }
        }

        if (parameterValue < 1) {
            throw new CatalogBadRequestException(
                    String.format("Parameter \"%s\" must be positive: %s", parameterName, parameterValue));
        }

        return parameterValue;
    }

    /**
     * Check that user had not provided any parameters beyond the expected ones.
     *
     * @param operationName operation name
     * @param parameters operation parameters
     * @param expectedParameters expected parameter names
     * @throws ru.valvario.catalog.spi.exception.CatalogBadRequestException if some unexpected parameters were
     *      provided by user
     */
    static void validateNoExtraParameters(
            String operationName,
            Map<String, String> parameters,
            Set<String> expectedParameters) {
        // The TreeSet sorts the offending names, so the error lists them alphabetically whatever
        // the map's iteration order is.
        Set<String> unexpectedParameters = new TreeSet<>();
        // An empty parameter map always passes. Names are compared exactly, so case differences
        // count as unexpected.
        for (String parameterName : parameters.keySet()) {
            if (!expectedParameters.contains(parameterName)) {
                unexpectedParameters.add(parameterName);
            }
        }
        // Every unexpected name is reported in one exception rather than only the first.
        if (!unexpectedParameters.isEmpty()) {
            throw new CatalogBadRequestException(
                    String.format("Unexpected parameters for \"%s\" operation: %s",
                            operationName, unexpectedParameters));
        }
    }

    /**
     * Checks only the parameters that were given; a supported parameter left out is not an error.
     * Parsed values are thrown away, and the first bad entry stops the loop.
     */
    static void validateOperationParameters(Map<String, ComputeEngineOperationParameterType> supported, Map<String, String> actual) {
        for (Map.Entry<String, String> entry : actual.entrySet()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();

            ComputeEngineOperationParameterType expectedType = supported.get(paramName);
            if (expectedType == null) {
                throw new CatalogBadRequestException(String.format("Unsupported parameter: \"%s\"", paramName));
            }

            try {
                switch (expectedType) {
                    case INT -> Integer.parseInt(paramValue);
                    case LONG -> Long.parseLong(paramValue);
                    // Accepts anything Double.parseDouble takes, such as "1e3", "NaN" or
                    // "Infinity".
                    case DOUBLE -> Double.parseDouble(paramValue);
                    // Only "true" or "false", in any case; Boolean.parseBoolean would turn every
                    // other string into false without failing.
                    case BOOL -> {
                        if (!paramValue.equalsIgnoreCase("true") && !paramValue.equalsIgnoreCase("false")) {
                            throw new CatalogBadRequestException(
                                    String.format("Invalid boolean value for parameter \"%s\": \"%s\"", paramName, paramValue));
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // Turns numeric parse failures into a bad request that names the expected type.
                throw new CatalogBadRequestException(
                        String.format("Invalid value for parameter \"%s\": \"%s\". Expected type: %s",
                                paramName, paramValue, expectedType.name()));
            }
        }
    }
}
