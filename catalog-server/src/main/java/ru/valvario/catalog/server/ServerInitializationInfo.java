/*
 * Holds a one-way initialization flag: onInitialized sets it, and isInitialized reads it. It is
 * volatile, so a read on a request thread sees the write.
 */
package ru.valvario.catalog.server;

public class ServerInitializationInfo {
    private volatile boolean initialized;

    public ServerInitializationInfo() {
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void onInitialized() {
        this.initialized = true;
    }
}
