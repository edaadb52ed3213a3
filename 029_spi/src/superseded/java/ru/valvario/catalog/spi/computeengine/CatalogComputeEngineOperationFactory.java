/*
 * Declares a factory that names an operation, lists the object types it accepts, says whether a
 * table must be loaded, and builds one operation per table plus a result aggregator for their
 * results. The static helpers check string parameters taken from a request map. Each helper turns
 * a parse or range failure into a CatalogBadRequestException whose message quotes the parameter
 * name and the offending value.
 */
package ru.valvario.catalog.spi.computeengine;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;

public interface CatalogComputeEngineOperationFactory {

    String name();

    Set<CatalogComputeEngineOperationObjectType> supportedObjectTypes();

    boolean loadTable();

    CatalogComputeEngineOperation createTableOperation(CatalogTable table);

    ComputeEngineResultAggregator createResultAggregator();

    /**
     * A missing key falls back to defaultValue, and the default still passes through the
     * positivity check, so a default below 1 makes every call without the key fail. Worked cases:
     * "7" returns 7, "0" is rejected as not positive, "abc" is rejected as unparseable, and an
     * absent key with default 3 returns 3.
     */
    static int parsePositiveIntegerParameter(Map<String, String> params, String paramName, int defaultValue) {
        int value = defaultValue;
        String stringValue = params.get(paramName);
        if (stringValue != null) {
            try {
                // Integer.parseInt also rejects values outside the int range, so "3000000000" ends
                // in the parse message, not the positivity message.
                value = Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                throw new CatalogBadRequestException(String.format("Cannot parse \"%s\" parameter: %s", paramName, stringValue));
            }
        }
        // This check runs after both paths, so it covers parsed values and the default alike.
        if (value < 1) {
            throw new CatalogBadRequestException(String.format("Parameter \"%s\" must be positive: %s", paramName, value));
        }
        return value;
    }

    /**
     * Same flow as the int variant but over the long range, so "3000000000" is accepted here and
     * returned as is.
     */
    static long parsePositiveLongParameter(Map<String, String> params, String paramName, long defaultValue) {
        long value = defaultValue;
        String stringValue = params.get(paramName);
        if (stringValue != null) {
            try {
                value = Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                throw new CatalogBadRequestException(String.format("Cannot parse \"%s\" parameter: %s", paramName, stringValue));
            }
        }
        if (value < 1) {
            throw new CatalogBadRequestException(String.format("Parameter \"%s\" must be positive: %s", paramName, value));
        }
        return value;
    }

    /**
     * Gathers every key missing from expectedParameters into a TreeSet, so the message lists the
     * keys sorted and once each. For keys {b, a, x} checked against {x}, the message ends in "[a,
     * b]". An empty parameters map always passes.
     */
    static void validateNoExtraParameters(String operationName, Map<String, String> parameters, Set<String> expectedParameters) {
        Set<String> unexpectedParameters = new TreeSet<>();
        for (String parameter : parameters.keySet()) {
            if (!expectedParameters.contains(parameter)) {
                unexpectedParameters.add(parameter);
            }
        }
        if (!unexpectedParameters.isEmpty()) {
            throw new CatalogBadRequestException(
                    String.format("Unexpected parameters for \"%s\" operation: %s", operationName, unexpectedParameters));
        }
    }

    /**
     * Each supplied entry is checked against its declared type, and the loop stops at the first
     * bad entry. The parsed values are thrown away because they only prove that the text parses.
     * Supported names that are not supplied are not required. Which error comes first depends on
     * the iteration order of actual.
     */
    static void validateOperationParameters(Map<String, ComputeEngineOperationParameterType> supported, Map<String, String> actual) {
        for (Map.Entry<String, String> entry : actual.entrySet()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();

            ComputeEngineOperationParameterType expectedType = supported.get(paramName);
            // An unknown name is rejected before its value is looked at.
            if (expectedType == null) {
                throw new CatalogBadRequestException(String.format("Unsupported parameter: \"%s\"", paramName));
            }

            try {
                switch (expectedType) {
                    case INT -> Integer.parseInt(paramValue);
                    case LONG -> Long.parseLong(paramValue);
                    case DOUBLE -> Double.parseDouble(paramValue);
                    case BOOL -> {
                        // Only true or false are accepted, ignoring case, so "TRUE" passes while
                        // "1" or "yes" fail. The exception thrown here is not a
                        // NumberFormatException, so the catch below leaves its message as it is.
                        if (!paramValue.equalsIgnoreCase("true") && !paramValue.equalsIgnoreCase("false")) {
                            throw new CatalogBadRequestException(
                                    String.format("Invalid boolean value for parameter \"%s\": \"%s\"", paramName, paramValue));
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // Turns a failed numeric parse, such as "1.5" for INT, into a request error that
                // names the expected type.
                throw new CatalogBadRequestException(
                        String.format("Invalid value for parameter \"%s\": \"%s\". Expected type: %s",
                                paramName, paramValue, expectedType.name()));
            }
        }
    }
}
