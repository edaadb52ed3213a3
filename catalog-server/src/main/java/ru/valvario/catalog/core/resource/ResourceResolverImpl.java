/*
 * Turns a caller-supplied relative path into the absolute path of an existing file or directory
 * inside the configured resource dir. The constructor checks the configured dir once. Each resolve
 * call then rejects, in order, empty, absolute, escaping and missing paths with a bad-request
 * error that starts with the caller's description.
 */
package ru.valvario.catalog.core.resource;

import com.google.inject.Inject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import ru.valvario.catalog.config.CatalogConfig;
import ru.valvario.catalog.spi.CatalogResourceResolver;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

public class ResourceResolverImpl
        implements CatalogResourceResolver
{
    /**
     * Stored as configured, possibly relative; it is made absolute and normalized again on each
     * resolve call.
     */
    private final Path basePath;

    @Inject
    public ResourceResolverImpl(CatalogConfig config)
    {
        // A null config fails here with a NullPointerException, before any path check runs.
        this.basePath = validateBasePath(Objects.requireNonNull(config, "config").getResourceDir().toPath());
    }

    @Override
    public String resolveResourcePath(String pathStr, String description)
    {
        if (pathStr == null || pathStr.trim().isEmpty()) {
            throw new CatalogBadRequestException(String.format("%s path cannot be empty", description));
        }

        Path path = Path.of(pathStr);
        if (path.isAbsolute()) {
            throw new CatalogBadRequestException(
                    String.format(
                            "%s path \"%s\" must be relative to resource dir (see \"resource-dir\" config)",
                            description,
                            pathStr));
        }
        Path normalizedBasePath = basePath.toAbsolutePath().normalize();
        // Normalizing after resolve collapses dot segments, so base /srv/res with "a/../../x"
        // becomes /srv/x and fails the next check.
        Path resourcePath = normalizedBasePath.resolve(path).normalize();
        // The check compares whole name elements, so /srv/resources does not count as inside
        // /srv/res, while "." resolves to the base itself and passes.
        if (!resourcePath.startsWith(normalizedBasePath)) {
            throw new CatalogBadRequestException(
                    String.format(
                            "%s path \"%s\" must be located inside resource dir (see \"resource-dir\" config)",
                            description,
                            pathStr));
        }

        if (!Files.exists(resourcePath)) {
            throw new CatalogBadRequestException(
                    String.format(
                            "%s path \"%s\" doesn't exist in resource dir (see \"resource-dir\" config)",
                            description,
                            pathStr));
        }

        return resourcePath.toAbsolutePath().toString();
    }

    private static Path validateBasePath(Path basePath)
    {
        // A missing dir is accepted here; only an existing non-directory is rejected, with a
        // server error rather than a bad request.
        if (Files.exists(basePath) && !Files.isDirectory(basePath)) {
            throw new CatalogInternalServerErrorException(String.format("Resource dir path \"%s\" is not a directory", basePath));
        }

        return basePath;
    }
}
