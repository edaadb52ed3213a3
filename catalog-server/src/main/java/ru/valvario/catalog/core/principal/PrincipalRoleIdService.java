/*
 * Reads the ids of the three built-in roles (admin, iceberg admin and public) from the principal
 * store once, after construction, and serves them from volatile fields. initialize throws an
 * internal server error if any of the three names is absent from the store's role list. Until
 * initialize has completed, the getters return null.
 */
package ru.valvario.catalog.core.principal;

import com.google.inject.Inject;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.store.PrincipalStore;

public class PrincipalRoleIdService
{
    public static final String ROLE_ADMIN = "builtin.admin";
    public static final String ROLE_ICEBERG_ADMIN = "builtin.iceberg.admin";
    public static final String ROLE_PUBLIC = "builtin.public";

    private final PrincipalStore store;

    private final AtomicBoolean initialized = new AtomicBoolean();

    private volatile UUID adminRoleId;
    private volatile UUID icebergAdminRoleId;
    private volatile UUID publicRoleId;

    @Inject
    public PrincipalRoleIdService(PrincipalStore store)
    {
        this.store = store;
    }

    @PostConstruct
    public void initialize()
    {
        // Only the first call loads the ids; every later call returns at once, whether or not the
        // first one succeeded.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        Map<String, UUID> allRoles = store.listRoles();

        // The fields are set one at a time, so a missing later role leaves the earlier ids already
        // assigned.
        adminRoleId = allRoles.get(ROLE_ADMIN);
        if (adminRoleId == null) {
            throw new CatalogInternalServerErrorException(String.format("%s role is not available", ROLE_ADMIN));
        }

        icebergAdminRoleId = allRoles.get(ROLE_ICEBERG_ADMIN);
        if (icebergAdminRoleId == null) {
            throw new CatalogInternalServerErrorException(String.format("%s role is not available", ROLE_ICEBERG_ADMIN));
        }

        publicRoleId = allRoles.get(ROLE_PUBLIC);
        if (publicRoleId == null) {
            throw new CatalogInternalServerErrorException(String.format("%s role is not available", ROLE_PUBLIC));
        }
    }

    public UUID adminRoleId()
    {
        return adminRoleId;
    }

    public UUID icebergAdminRoleId()
    {
        return icebergAdminRoleId;
    }

    public UUID publicRoleId()
    {
        return publicRoleId;
    }
}
