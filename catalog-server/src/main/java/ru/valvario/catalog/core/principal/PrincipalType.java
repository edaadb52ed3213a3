/*
 * Names the two principal kinds, each with a text caption and a short code stored elsewhere, and
 * maps either form back to the constant. An unknown short code throws, while an unknown caption
 * yields an empty Optional.
 */
package ru.valvario.catalog.core.principal;

import java.util.Optional;

public enum PrincipalType
{
    USER("user", (short) 0),
    ROLE("role", (short) 1),
    ;

    private final String caption;
    private final short value;

    PrincipalType(String caption, short value)
    {
        this.caption = caption;
        this.value = value;
    }

    public String getCaption()
    {
        return caption;
    }

    public short getValue()
    {
        return value;
    }

    public static PrincipalType resolveFromShort(short value)
    {
        for (PrincipalType pt : values()) {
            if (pt.getValue() == value) {
                return pt;
            }
        }

        throw new IllegalArgumentException("Unsupported principal type: " + value);
    }

    public static Optional<PrincipalType> resolveFromString(String caption)
    {
        for (PrincipalType pt : values()) {
            // Matching ignores case, so "User" and "USER" both give USER; a null caption matches
            // nothing because equalsIgnoreCase(null) is false.
            if (pt.getCaption().equalsIgnoreCase(caption)) {
                return Optional.of(pt);
            }
        }

        return Optional.empty();
    }
}
