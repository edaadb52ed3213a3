package ru.valvario.catalog;

import io.trino.spi.Plugin;

// Empty implementation of the Trino plugin interface
public class DummyTrinoPlugin implements Plugin {
}
