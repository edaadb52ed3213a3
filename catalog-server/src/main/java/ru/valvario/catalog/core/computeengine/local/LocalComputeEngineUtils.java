/*
 * Static helpers that check request parameters given as a string map, throwing
 * CatalogBadRequestException on any invalid value or unknown key.
 */
package ru.valvario.catalog.core.computeengine.local;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public class LocalComputeEngineUtils
{
    private LocalComputeEngineUtils()
    {
    }

    /**
     * A missing key yields the default, but the default still goes through the positivity check;
     * for example "0" or "-3" fails that check, while "12abc" fails parsing first.
     */
    public static int parsePositiveIntegerParameter(Map<String, String> params, String paramName, int defaultValue)
    {
        int value = defaultValue;
        String rawValue = params.get(paramName);
        if (rawValue != null) {
            try {
                value = Integer.parseInt(rawValue);
            }
            catch (NumberFormatException e) {
                throw new CatalogBadRequestException(String.format(
                        "Cannot parse \"%s\" parameter: %s",
                        paramName,
                        rawValue));
            }
        }

        if (value < 1) {
            throw new CatalogBadRequestException(String.format(
                    "Parameter \"%s\" must be positive: %s",
                    paramName,
                    value));
        }

        return value;
    }

    public static void validateNoExtraParameters(String operationName, Map<String, String> parameters, Set<String> expectedParameters)
    {
        // TreeSet keeps the unexpected names sorted and unique, so the message lists every
        // offending key in a stable order, such as [a, z].
        Set<String> unexpectedParameters = new TreeSet<>();
        for (String parameter : parameters.keySet()) {
            if (!expectedParameters.contains(parameter)) {
                unexpectedParameters.add(parameter);
            }
        }

        // An empty parameter map, or one whose keys are all expected, leaves the set empty and
        // passes.
        if (!unexpectedParameters.isEmpty()) {
            throw new CatalogBadRequestException(String.format(
                    "Unexpected parameters for \"%s\" operation: %s",
                    operationName,
                    unexpectedParameters));
        }
    }
}
