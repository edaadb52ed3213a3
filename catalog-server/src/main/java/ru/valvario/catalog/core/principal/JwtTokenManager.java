/*
 * Signs and verifies JWTs that carry a subject and an actor claim, using one HMAC key fixed at
 * construction. The key comes from the configured secret hashed with SHA-256, or else from a key
 * file, which is filled with 32 fresh random bytes when it can't be read. wrapCredentials issues a
 * token with issuer, issue time and expiry. unwrapCredentials accepts only tokens that carry that
 * issuer and verify with the same key, and it reports every failure as an empty result.
 */
package ru.valvario.catalog.core.principal;

import com.google.common.hash.Hashing;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.impl.DefaultJwtBuilder;
import io.jsonwebtoken.impl.DefaultJwtParserBuilder;
import io.jsonwebtoken.io.Serializer;
import io.jsonwebtoken.jackson.io.JacksonDeserializer;
import io.jsonwebtoken.jackson.io.JacksonSerializer;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Key;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import ru.valvario.catalog.config.CatalogConfig;

public class JwtTokenManager
{
    private static final Logger logger = Logger.get(JwtTokenManager.class);

    /**
     * The generated key file is created with owner-only read and write permissions.
     */
    private static final FileAttribute<?> JWT_KEY_FILE_ATTRIBUTES = PosixFilePermissions.asFileAttribute(Set.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE));

    private static final Serializer<Map<String, ?>> JWT_SERIALIZER = new JacksonSerializer<>();

    private static final Random SECURE_RANDOM = new SecureRandom();
    /**
     * 32 bytes is 256 bits, the same length as the SHA-256 digest of a configured key, so both key
     * sources give Keys.hmacShaKeyFor a key long enough for HS256.
     */
    private static final int RANDOM_STATE_KEY_SIZE = 32;

    private static final String CLAIM_ACTOR = "valvario-catalog-actor";
    private static final String ISSUER = "valvario-catalog";

    private final Key subjectTokenJwtParserSigningKey;
    private final JwtParser subjectTokenJwtParser;

    @Inject
    public JwtTokenManager(CatalogConfig config)
    {
        // The key is resolved once per instance, so a changed config secret or a regenerated key
        // file makes tokens signed earlier fail verification.
        subjectTokenJwtParserSigningKey = Keys.hmacShaKeyFor(resolveKey(
                config.getJwtStateKey(),
                config.getJwtGeneratedStateKeyPath()));

        subjectTokenJwtParser = new DefaultJwtParserBuilder()
                .setSigningKey(subjectTokenJwtParserSigningKey)
                .json(new JacksonDeserializer<>())
                .requireIssuer(ISSUER)
                .build();
    }

    private byte[] resolveKey(Optional<String> configKey, File generatedKeyFile)
    {
        if (configKey.isPresent()) {
            // A config string of any length hashes to exactly 32 bytes.
            return Hashing.sha256().hashString(configKey.get(), StandardCharsets.UTF_8).asBytes();
        }

        Path generatedKeyPath = generatedKeyFile.toPath();
        try {
            // An existing file is used as is, without a length check; any read failure, including
            // a missing file, falls through to generating a new key.
            return Files.readAllBytes(generatedKeyPath);
        }
        catch (IOException ignored) {
            // proceed with generating and saving new secret
        }

        byte[] key = randomStateKey();
        try {
            // createFile fails if the path exists, so an unreadable leftover file is deleted
            // first.
            Files.deleteIfExists(generatedKeyPath);
            Files.createFile(generatedKeyPath, JWT_KEY_FILE_ATTRIBUTES);
            Files.write(generatedKeyPath, key, StandardOpenOption.TRUNCATE_EXISTING);
        }
        catch (IOException e) {
            // A failed save is only logged and the fresh key is still returned, so this process
            // keeps working but the next start will produce a different key.
            logger.warn(e, "Failed to save generated JWT key " +
                    "(existing JWT token will not work after restart)");
        }

        return key;
    }

    public String wrapCredentials(JwtCredentials credentials, int expiration)
    {
        Instant now = Instant.now();
        // expiration is in seconds from now; for example 3600 puts exp one hour after iat.
        return new DefaultJwtBuilder()
                .signWith(subjectTokenJwtParserSigningKey)
                .json(JWT_SERIALIZER)
                .subject(credentials.subject())
                .claim(CLAIM_ACTOR, credentials.actor())
                .issuer(ISSUER)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plusSeconds(expiration)))
                .compact();
    }

    public Optional<JwtCredentials> unwrapCredentials(String token)
    {
        try {
            Claims payload = subjectTokenJwtParser.parseSignedClaims(token).getPayload();

            String subject = payload.getSubject();
            // A token with a valid signature but no subject or no actor still yields empty.
            if (subject == null) {
                return Optional.empty();
            }

            String actor = payload.get(CLAIM_ACTOR, String.class);
            if (actor == null) {
                return Optional.empty();
            }

            // JwtCredentials takes the actor first and the subject second, the reverse of the
            // order used in wrapCredentials.
            return Optional.of(new JwtCredentials(actor, subject));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static byte[] randomStateKey()
    {
        byte[] bytes = new byte[RANDOM_STATE_KEY_SIZE];
        SECURE_RANDOM.nextBytes(bytes);
        return bytes;
    }
}
