/*
 * Holds which areas are traced as four flags merged from a collection of TracingMode values. Apart
 * from the shared DISABLED constant, merge is the only way to build an instance. Equality, hash
 * code and text form all depend only on the four flags.
 */
package ru.valvario.catalog.tracing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class TracingModes {
    /**
     * A null or empty collection returns the shared DISABLED instance. ALL turns on all four flags
     * and each other mode turns on one flag, so [HTTP, STORE] enables HTTP and store tracing, and
     * [ALL, API] equals [ALL]. Copying into a HashSet drops duplicates and leaves the caller's
     * collection untouched.
     */
    public static TracingModes merge(Collection<TracingMode> modes) {
        if (modes == null || modes.isEmpty()) {
            return DISABLED;
        }

        modes = new HashSet<>(modes);

        boolean traceHttp = false;
        boolean traceApi = false;
        boolean traceFileSystem = false;
        boolean traceStore = false;

        for (TracingMode mode : modes) {
            switch (mode) {
                case ALL -> {
                    traceHttp = true;
                    traceApi = true;
                    traceFileSystem = true;
                    traceStore = true;
                }
                case HTTP -> traceHttp = true;
                case API -> traceApi = true;
                case FILE_SYSTEM -> traceFileSystem = true;
                case STORE -> traceStore = true;
            }
        }

        return new TracingModes(traceHttp, traceApi, traceFileSystem, traceStore);
    }

    /**
     * Returned by merge for null or empty input, and equal to any instance whose four flags are
     * false.
     */
    public static final TracingModes DISABLED = new TracingModes(false, false, false, false);

    private final boolean traceHttp;
    private final boolean traceApi;
    private final boolean traceFileSystem;
    private final boolean traceStore;

    private TracingModes(boolean traceHttp, boolean traceApi, boolean traceFileSystem, boolean traceStore) {
        this.traceHttp = traceHttp;
        this.traceApi = traceApi;
        this.traceFileSystem = traceFileSystem;
        this.traceStore = traceStore;
    }

    /**
     * True when at least one area is traced; false for DISABLED.
     */
    public boolean enabled() {
        return traceHttp() || traceApi() || traceFileSystem() || traceStore();
    }

    public boolean traceHttp() {
        return traceHttp;
    }

    public boolean traceApi() {
        return traceApi;
    }

    public boolean traceFileSystem() {
        return traceFileSystem;
    }

    public boolean traceStore() {
        return traceStore;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TracingModes that = (TracingModes) o;

        if (traceHttp != that.traceHttp) return false;
        if (traceApi != that.traceApi) return false;
        if (traceFileSystem != that.traceFileSystem) return false;
        return traceStore == that.traceStore;
    }

    @Override
    public int hashCode() {
        // Folds the flags in field order with factor 31, so all four true gives
        // ((1*31+1)*31+1)*31+1 = 30784.
        int result = (traceHttp ? 1 : 0);
        result = 31 * result + (traceApi ? 1 : 0);
        result = 31 * result + (traceFileSystem ? 1 : 0);
        result = 31 * result + (traceStore ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Names each enabled area by its own mode and never by ALL, so merge of [ALL] prints
        // "[HTTP, API, FILE_SYSTEM, STORE]" and DISABLED prints "[]".
        List<TracingMode> res = new ArrayList<>();
        if (traceHttp) {
            res.add(TracingMode.HTTP);
        }
        if (traceApi) {
            res.add(TracingMode.API);
        }
        if (traceFileSystem) {
            res.add(TracingMode.FILE_SYSTEM);
        }
        if (traceStore) {
            res.add(TracingMode.STORE);
        }
        return res.toString();
    }
}
