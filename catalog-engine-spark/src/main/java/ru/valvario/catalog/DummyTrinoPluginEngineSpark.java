package ru.valvario.catalog;

import io.trino.spi.Plugin;

/**
 * Empty Trino {@link Plugin} implementation for the Spark engine module.
 */
public class DummyTrinoPluginEngineSpark implements Plugin {
}
