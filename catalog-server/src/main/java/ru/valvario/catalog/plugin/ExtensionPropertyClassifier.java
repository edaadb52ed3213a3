package ru.valvario.catalog.plugin;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import static java.util.Objects.requireNonNull;

/**
 * Tells which property keys of an extension type (file system or compute engine, keyed by its enum
 * type) must be redacted. A type that was never added redacts nothing.
 */
public class ExtensionPropertyClassifier<T extends Enum<T>>
{
    private final Map<T, Set<String>> redactedPropertyKeys;

    private ExtensionPropertyClassifier(Map<T, Set<String>> redactedPropertyKeys)
    {
        this.redactedPropertyKeys = Maps.immutableEnumMap(redactedPropertyKeys);
    }

    public boolean shouldRedact(T type, String propertyKey)
    {
        return redactedPropertyKeys.getOrDefault(type, ImmutableSet.of()).contains(propertyKey);
    }

    public static class Builder<T extends Enum<T>>
    {
        private final Map<T, Set<String>> redactedPropertyKeys;

        public Builder(Class<T> typeClass)
        {
            this.redactedPropertyKeys = new EnumMap<>(requireNonNull(typeClass, "typeClass"));
        }

        public Builder<T> add(T type, Set<String> keys)
        {
            requireNonNull(type, "type");
            requireNonNull(keys, "keys");
            redactedPropertyKeys.put(type, ImmutableSet.copyOf(keys));
            return this;
        }

        public ExtensionPropertyClassifier<T> build()
        {
            return new ExtensionPropertyClassifier<>(redactedPropertyKeys);
        }
    }
}
