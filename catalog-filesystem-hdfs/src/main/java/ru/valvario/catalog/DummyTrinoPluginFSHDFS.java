/*
 * An empty Trino Plugin with no members of its own, so every Plugin default applies.
 */
package ru.valvario.catalog;

import io.trino.spi.Plugin;

public class DummyTrinoPluginFSHDFS
        implements Plugin
{
}
