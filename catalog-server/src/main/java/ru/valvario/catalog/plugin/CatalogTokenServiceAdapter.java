package ru.valvario.catalog.plugin;

import com.google.inject.Provider;

import java.time.Duration;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.spi.model.AccessTokenCreateTemporaryResponse;
import ru.valvario.catalog.spi.service.CatalogPluginTokenService;

public class CatalogTokenServiceAdapter
        implements CatalogPluginTokenService
{
    /**
     * A provider defers resolving the principal service until a token is requested.
     */
    private final Provider<PrincipalService> principalService;

    public CatalogTokenServiceAdapter(Provider<PrincipalService> principalService)
    {
        this.principalService = principalService;
    }

    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String principalName, Duration expiresIn)
    {
        // The admin principal is the actor and principalName the subject of the token, as for catalog
        // info, whoever asks for it.
        PrincipalService principalService = this.principalService.get();
        AuthenticatedPrincipal adminPrincipal = principalService.principal(principalService.getAdminPrincipal());
        return principalService.createTemporaryAccessToken(
                adminPrincipal.toContext(),
                principalName,
                Math.toIntExact(expiresIn.toSeconds()));
    }
}
