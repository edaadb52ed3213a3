package ru.valvario.catalog.server;

import static java.util.Objects.requireNonNull;

public class ServerVersion
{
    private final String version;

    public ServerVersion(String version)
    {
        this.version = requireNonNull(version, "version is null");
    }

    public String getVersion()
    {
        return version;
    }
}
