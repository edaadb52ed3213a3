package ru.valvario.catalog.securityprovider.oidc;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Claims check of the access-token processor. Besides the standard exp and nbf checks (with the
 * configured clock skew), the token must come from the provider's issuer, name one of the
 * verify-audiences when any are configured, and carry every one of the verify-scopes.
 */
public class JWTClaimsSetVerifier
        extends DefaultJWTClaimsVerifier<SecurityContext>
{
    private static final String SCOPE_CLAIM = "scope";
    private static final String SCP_CLAIM = "scp";

    private final List<String> verifyScopes;

    public JWTClaimsSetVerifier(CatalogOidcSecurityProviderConfig config, String issuer)
    {
        // A null audience set accepts any audience, including none.
        super(
                config.getVerifyAudiences().isEmpty() ? null : new HashSet<>(config.getVerifyAudiences()),
                new JWTClaimsSet.Builder().issuer(issuer).build(),
                Set.of(),
                Set.of());
        setMaxClockSkew(config.getMaxClockSkew());
        this.verifyScopes = config.getVerifyScopes();
    }

    @Override
    public void verify(JWTClaimsSet claimsSet, SecurityContext context)
            throws BadJWTException
    {
        super.verify(claimsSet, context);

        if (verifyScopes.isEmpty()) {
            return;
        }
        Set<String> tokenScopes = tokenScopes(claimsSet);
        for (String scope : verifyScopes) {
            if (!tokenScopes.contains(scope)) {
                throw new BadJWTException("JWT missing required scope: " + scope);
            }
        }
    }

    /**
     * Reads "scope", or "scp" when "scope" is absent. Either may be a space-separated string or
     * a list of strings.
     */
    private static Set<String> tokenScopes(JWTClaimsSet claimsSet)
    {
        Object value = claimsSet.getClaim(SCOPE_CLAIM);
        if (value == null) {
            value = claimsSet.getClaim(SCP_CLAIM);
        }
        ImmutableSet.Builder<String> scopes = ImmutableSet.builder();
        if (value instanceof String scopeString) {
            scopes.addAll(Splitter.on(' ').omitEmptyStrings().split(scopeString));
        }
        else if (value instanceof List<?> scopeList) {
            for (Object scope : scopeList) {
                if (scope instanceof String scopeString) {
                    scopes.add(scopeString);
                }
            }
        }
        return scopes.build();
    }
}
