/*
 * Expression function that reads a table property by name and returns it converted to the type of
 * a supplied default. The arguments are the property name and the default value, and the property
 * map is fetched from the supplier on every call.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ru.valvario.catalog.core.maintenance.dsl.ExpressionFunction;

class TablePropertyFunction
        implements ExpressionFunction
{
    private final Supplier<Map<String, String>> propertiesProvider;

    TablePropertyFunction(Supplier<Map<String, String>> propertiesProvider)
    {
        this.propertiesProvider = propertiesProvider;
    }

    @Override
    public Object apply(List<Object> arguments)
    {
        String propertyName = (String) arguments.getFirst();
        Object defaultValue = arguments.get(1);
        Map<String, String> properties = propertiesProvider.get();
        String propertyValue = properties.get(propertyName);
        // A missing, empty or whitespace-only value yields the default as is.
        if (propertyValue == null || propertyValue.trim().isEmpty()) {
            return defaultValue;
        }

        // The default's runtime type chooses the parse: with default 10L, "25" gives 25L, while
        // "abc" gives 10L.
        if (defaultValue instanceof Long) {
            try {
                return Long.parseLong(propertyValue);
            }
            catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        if (defaultValue instanceof Double) {
            try {
                return Double.parseDouble(propertyValue);
            }
            catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        // Only true or false, in any case, are accepted; a value such as yes falls back to the
        // default.
        if (defaultValue instanceof Boolean) {
            if ("true".equalsIgnoreCase(propertyValue)) {
                return true;
            }
            if ("false".equalsIgnoreCase(propertyValue)) {
                return false;
            }
            return defaultValue;
        }
        // Defaults of any other type, such as strings, get the raw property text.
        return propertyValue;
    }
}
