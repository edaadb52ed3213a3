package ru.valvario.catalog.iceberg.catalog;

import static java.util.Objects.requireNonNull;

/**
 * A file system location as a string. The string form is exactly the location it was built from.
 */
public final class IcebergLocation
{
    private final String location;

    private IcebergLocation(String location)
    {
        this.location = requireNonNull(location, "location");
    }

    public static IcebergLocation of(String location)
    {
        return new IcebergLocation(location);
    }

    /**
     * Appends the suffix to the last path element as is, with no separator added. Appending a
     * child name therefore needs a location that ends with "/".
     */
    public IcebergLocation appendSuffix(String suffix)
    {
        return new IcebergLocation(location + suffix);
    }

    @Override
    public String toString()
    {
        return location;
    }
}
