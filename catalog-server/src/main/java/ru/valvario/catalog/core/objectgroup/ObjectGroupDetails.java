/*
 * Record of an object group with its catalog and optional owner, convertible into an
 * ObjectGroupInfo view or a securable item.
 */
package ru.valvario.catalog.core.objectgroup;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.ObjectGroupInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.spi.model.ObjectGroupInfo;

public record ObjectGroupDetails(
		UUID objectGroupId,
		String objectGroupName,
		UUID catalogId,
		String catalogName,
		Optional<UUID> catalogOwnerId,
		Optional<UUID> ownerId,
		Optional<String> ownerName,
		String description) {

	/**
	 * Drops all ids, including catalogOwnerId; an absent owner name becomes null.
	 */
	public ObjectGroupInfo toInfo() {
		return new ObjectGroupInfo(objectGroupName, catalogName, ownerName.orElse(null), description);
	}

	/**
	 * Carries only the group's id, optional owner id and name.
	 */
	public ObjectGroupInternalSecurable toSecurable() {
		return new ObjectGroupInternalSecurable(new SecurableItem(objectGroupId, ownerId, objectGroupName));
	}
}
