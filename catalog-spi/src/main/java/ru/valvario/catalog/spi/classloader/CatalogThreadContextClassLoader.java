package ru.valvario.catalog.spi.classloader;

/**
 * Sets the current thread's context class loader for the span of a try-with-resources block and
 * restores the previous one on close.
 */
public class CatalogThreadContextClassLoader implements AutoCloseable {
    private final ClassLoader originalThreadContextClassLoader;

    public CatalogThreadContextClassLoader(ClassLoader newThreadContextClassLoader) {
        this.originalThreadContextClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(newThreadContextClassLoader);
    }

    @Override
    public void close() {
        Thread.currentThread().setContextClassLoader(originalThreadContextClassLoader);
    }
}
