/*
 * Supplies an authorizer with data from the rest of the server: current privilege data, the ids of
 * the predefined roles, and a place to record each authorization outcome. Each outcome goes both
 * to the audit manager and, as an event, to the event listener manager.
 */
package ru.valvario.catalog.core.security.authorization;

import com.google.common.base.Suppliers;
import com.google.inject.Inject;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import ru.valvario.catalog.core.eventlistener.CatalogEventListenerManager;
import ru.valvario.catalog.core.principal.PredefinedRoleIds;
import ru.valvario.catalog.core.principal.PrincipalRoleIdService;
import ru.valvario.catalog.core.security.audit.AuditManager;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResult;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationPrivileges;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.spi.eventlistener.CatalogAuthorizationEvent;

public class SystemAuthorizerServicesImpl implements SystemAuthorizerServices
{
   private final PrivilegeInternalService privilegeService;
   private final Supplier<PredefinedRoleIds> predefinedRoleIds;
   private final AuditManager auditManager;
   private final CatalogEventListenerManager eventListenerManager;

   @Inject
   public SystemAuthorizerServicesImpl(
         PrincipalRoleIdService roleIdService,
         PrivilegeInternalService privilegeService,
         AuditManager auditManager,
         CatalogEventListenerManager eventListenerManager)
   {
      this.privilegeService = privilegeService;
      // The three role ids are read once, on first use, and reused for the life of this object.
      // They cannot be read here: the role id service loads them in its @PostConstruct, which runs
      // after the injector has built every singleton.
      this.predefinedRoleIds = Suppliers.memoize(() -> new PredefinedRoleIds(roleIdService.adminRoleId(), roleIdService.icebergAdminRoleId(), roleIdService.publicRoleId()));
      this.auditManager = auditManager;
      this.eventListenerManager = eventListenerManager;
   }

   @Override
   public AuthorizationPrivileges privileges()
   {
      // Each call asks PrivilegeInternalService again; nothing is cached here.
      return privilegeService.privileges();
   }

   @Override
   public PredefinedRoleIds predefinedRoleIds()
   {
      return predefinedRoleIds.get();
   }

   /**
    * The audit log is written before the event is published. An action with no securable type
    * reports an empty string rather than null, and every denial carries the same fixed reason. The
    * timestamp is taken at logging time, not at check time.
    */
   @Override
   public void logAuthorizationEvent(AuthorizationCheckResult result)
   {
      auditManager.logAuthorizationEvent(result);
      eventListenerManager.authorizationEvent(new CatalogAuthorizationEvent(
            result.action().caption(),
            result.action().getSecurableType().map(SecurableType::caption).orElse(""),
            getFullSecurableName(result.securable()),
            Instant.now(),
            Optional.of(result.principal().name()),
            result.allowed(),
            result.allowed() ? Optional.empty() : Optional.of("Not allowed")));
   }

   /**
    * Joins the names of the securable and its ancestors with dots, in the order collect visits
    * them. If collect yields catalog sales, namespace eu and table orders in that order, the
    * result is sales.eu.orders.
    */
   private static String getFullSecurableName(InternalSecurable securableItem)
   {
      List<String> names = new LinkedList<>();
      securableItem.collect((type, item) -> {
         names.add(item.name());
      });
      return String.join(".", names);
   }
}
