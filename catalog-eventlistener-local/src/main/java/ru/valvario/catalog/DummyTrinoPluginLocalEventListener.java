/*
 * Empty Trino Plugin implementation that adds no members of its own.
 */
package ru.valvario.catalog;

import io.trino.spi.Plugin;

public class DummyTrinoPluginLocalEventListener implements Plugin
{
}
