/*
 * Declares a Trino Plugin that overrides nothing, so it contributes no extensions.
 */
package ru.valvario.catalog;

import io.trino.spi.Plugin;

public class DummyTrinoPluginEngineValvario
    implements Plugin
{
}
