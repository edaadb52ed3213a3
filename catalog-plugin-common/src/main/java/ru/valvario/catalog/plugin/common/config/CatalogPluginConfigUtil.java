/*
 * Turns an airlift configuration class into a sorted list of plugin parameter descriptions. The
 * public entry point walks the class's attribute metadata. For each attribute, the helpers take
 * the property name from the setter's Config annotation and the parameter type from the setter's
 * single argument. The required flag, order and default come from the optional
 * ConfigParameterMetadata annotation, and the finished list is sorted by order and then name.
 */
package ru.valvario.catalog.plugin.common.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigurationFactory;
import io.airlift.configuration.ConfigurationMetadata;
import io.airlift.configuration.ConfigurationMetadata.AttributeMetadata;
import io.airlift.log.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginParameterMetadata;
import ru.valvario.catalog.spi.model.PluginParameterType;

import static io.airlift.configuration.ConfigurationMetadata.getConfigurationMetadata;
import static java.util.Comparator.comparingInt;

public class CatalogPluginConfigUtil {
    private static final Logger log = Logger.get(CatalogPluginConfigUtil.class);

    private CatalogPluginConfigUtil() {
    }

    /**
     * Orders ascending by order, then by name; e.g. (1,"b"), (1,"a") and an unannotated "c" at
     * Integer.MAX_VALUE come out as a, b, c.
     */
    private static final Comparator<PluginParameterMetadata> PARAMETER_METADATA_COMPARATOR = comparingInt(PluginParameterMetadata::getOrder)
            .thenComparing(PluginParameterMetadata::getName);

    public static List<PluginParameterMetadata> parametersMetadataFromConfigClass(ResourceBundle resourceBundle,
                                                          PluginCategory pluginCategory,
                                                          String pluginType,
                                                          Class<?> configClass) {
        // Built with an empty property map, so the instance holds only the class's initial field
        // values, which getters later return as defaults.
        Object defaultConfigurationInstance = new ConfigurationFactory(Map.of()).build(configClass);

        ConfigurationMetadata<?> configurationMetadata = getConfigurationMetadata(configClass);

        List<PluginParameterMetadata> result = new ArrayList<>();

        // One entry per attribute; a single setter that fails the checks below throws and no list
        // is returned at all.
        for (AttributeMetadata attributeMetadata : configurationMetadata.getAttributes().values()) {
            result.add(parameterMetadata(attributeMetadata, resourceBundle, pluginCategory, pluginType, defaultConfigurationInstance));
        }

        result.sort(PARAMETER_METADATA_COMPARATOR);

        return result;
    }

    private static PluginParameterMetadata parameterMetadata(AttributeMetadata attributeMetadata,
                                                               ResourceBundle resourceBundle,
                                                               PluginCategory pluginCategory,
                                                               String pluginType,
                                                               Object defaultConfigurationInstance) {
        // Annotations and the parameter type are read from the setter, not the getter.
        Method method = attributeMetadata.getInjectionPoint().getSetter();

        Config config = method.getAnnotation(Config.class);
        if (config == null) {
            throw new IllegalArgumentException("Configuration method does not have Config annotation: " + method.getName());
        }
        String parameterName = config.value();

        ConfigParameterMetadata parameterMetadata = method.getAnnotation(ConfigParameterMetadata.class);

        Object defaultValue = null;
        // Defaults are read only when the annotation asks for them, otherwise null is passed even
        // if the field has an initial value; a failing getter is logged and the parameter is still
        // listed with a null default.
        if (parameterMetadata != null && parameterMetadata.hasDefaultValue()) {
            try {
                defaultValue = attributeMetadata.getGetter().invoke(defaultConfigurationInstance);
            } catch (Exception e) {
                log.warn(e, String.format("Failed to get default value for parameter '%s'", parameterName));
            }
        }

        // Without the annotation a parameter is optional and gets order Integer.MAX_VALUE, so it
        // sorts after every annotated one; security sensitivity comes from airlift's attribute
        // metadata.
        return CatalogPlugin.parameterMetadata(
                resourceBundle,
                pluginCategory,
                pluginType,
                parameterName,
                parameterType(method),
                defaultValue,
                parameterMetadata != null && parameterMetadata.required(),
                attributeMetadata.isSecuritySensitive(),
                parameterMetadata != null ? parameterMetadata.order() : Integer.MAX_VALUE);
    }

    /**
     * Maps the setter's single argument type, primitive or boxed, to STRING, BOOL, INT or LONG.
     */
    private static PluginParameterType parameterType(Method method) {
        if (method.getParameters().length != 1) {
            throw new IllegalArgumentException(String.format("Method %s must have one parameter", method.getName()));
        }
        Class<?> parameterClass = method.getParameters()[0].getType();
        if (parameterClass.equals(String.class)) {
            return PluginParameterType.STRING;
        } else if (parameterClass.equals(boolean.class) || parameterClass.equals(Boolean.class)) {
            return PluginParameterType.BOOL;
        } else if (parameterClass.equals(int.class) || parameterClass.equals(Integer.class)) {
            return PluginParameterType.INT;
        } else if (parameterClass.equals(long.class) || parameterClass.equals(Long.class)) {
            return PluginParameterType.LONG;
        } else {
            // Any other type, such as double or an enum, throws and aborts building the whole
            // list.
            throw new IllegalArgumentException(String.format("Unsupported return type %s for method %s", parameterClass.getName(), method.getName()));
        }
    }
}
