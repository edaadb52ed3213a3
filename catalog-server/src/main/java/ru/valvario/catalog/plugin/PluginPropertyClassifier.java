package ru.valvario.catalog.plugin;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static java.util.Objects.requireNonNull;

/**
 * Tells which property keys of a plugin type (security provider or event listener, keyed by its
 * string type) must be redacted. A type that was never added redacts nothing.
 */
public class PluginPropertyClassifier
{
    private final Map<String, Set<String>> redactedPropertyKeys;

    private PluginPropertyClassifier(Map<String, Set<String>> redactedPropertyKeys)
    {
        this.redactedPropertyKeys = ImmutableMap.copyOf(redactedPropertyKeys);
    }

    public boolean shouldRedact(String type, String propertyKey)
    {
        return redactedPropertyKeys.getOrDefault(type, ImmutableSet.of()).contains(propertyKey);
    }

    public static class Builder
    {
        private final Map<String, Set<String>> redactedPropertyKeys = new HashMap<>();

        public Builder add(String type, Set<String> keys)
        {
            requireNonNull(type, "type");
            requireNonNull(keys, "keys");
            redactedPropertyKeys.put(type, ImmutableSet.copyOf(keys));
            return this;
        }

        public PluginPropertyClassifier build()
        {
            return new PluginPropertyClassifier(redactedPropertyKeys);
        }
    }
}
