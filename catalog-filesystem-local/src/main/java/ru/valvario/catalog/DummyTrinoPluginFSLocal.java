/*
 * Declares a Trino plugin that overrides nothing, relying only on the Plugin interface's default
 * methods.
 */
package ru.valvario.catalog;

import io.trino.spi.Plugin;

public class DummyTrinoPluginFSLocal
        implements Plugin
{
    /**
     * The public no-argument constructor allows reflective instantiation, such as through Java's
     * ServiceLoader.
     */
    public DummyTrinoPluginFSLocal()
    {
    }
}
