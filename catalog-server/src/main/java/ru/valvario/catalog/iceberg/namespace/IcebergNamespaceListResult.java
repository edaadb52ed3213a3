package ru.valvario.catalog.iceberg.namespace;

import java.util.List;

/**
 * One page of namespace names together with its token. A null token means there is no next page.
 */
public record IcebergNamespaceListResult(List<String> namespaceNames, String token)
{
}
