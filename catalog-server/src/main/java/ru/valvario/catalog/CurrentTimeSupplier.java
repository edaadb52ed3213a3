/*
 * Supplies the current time in milliseconds from a replaceable supplier that defaults to the
 * system clock, so tests can swap in a fixed or stepped clock and later restore it.
 */
package ru.valvario.catalog;

import com.google.common.annotations.VisibleForTesting;

import java.util.function.Supplier;

public class CurrentTimeSupplier
{
    public static final Supplier<Long> DEFAULT = System::currentTimeMillis;

    /**
     * volatile makes a supplier set on one thread visible to readers on others at their next call.
     */
    private volatile Supplier<Long> supplier = DEFAULT;

    public long currentTimeMillis()
    {
        return supplier.get();
    }

    @VisibleForTesting
    public void setSupplier(Supplier<Long> supplier)
    {
        this.supplier = supplier;
    }

    @VisibleForTesting
    public void resetSupplier()
    {
        this.supplier = DEFAULT;
    }
}
