/*
 * Implements the Trino Plugin interface without overriding any of its methods, so every extension
 * point keeps the interface defaults.
 */
package ru.valvario.catalog;

import io.trino.spi.Plugin;

public class DummyTrinoPluginProviderOidc implements Plugin {
}
