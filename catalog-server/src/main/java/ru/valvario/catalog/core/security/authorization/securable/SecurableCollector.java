/*
 * Callback that collect calls once for each level, passing that level's type and item.
 */
package ru.valvario.catalog.core.security.authorization.securable;

@FunctionalInterface
public interface SecurableCollector
{
    void collect(SecurableType securableType, SecurableItem securableItem);
}
