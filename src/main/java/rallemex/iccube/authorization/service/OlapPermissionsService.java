/*
 * Resolves role names to permission objects. The administrator name maps to one shared
 * full-control instance. Any other name is read from its XML file on every call, without caching,
 * and becomes full-control or flat permissions according to the definition. On-the-fly roles are
 * derived from a template role and cached by role name in a concurrent map. A single daemon thread
 * checks that map every minute and removes entries past the idle period; shutdownNow stops that
 * thread.
 */
package rallemex.iccube.authorization.service;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.role.OlapRoleFlatPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.pub.role.OlapOnTheFlyRoleDescriptionException;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import org.jetbrains.annotations.Nullable;

/**
 * Role permissions from the roles directory (one {@code <role>} XML file a role, named after it),
 * the administrator role, and the on-the-fly roles, dropped once idle for the idle period.
 */
public class OlapPermissionsService implements IOlapPermissionsService {

  private final File rolesDirectory;
  /**
   * Idle limit in minutes, handed to isOnTheFlyIdlePeriodExpired on each sweep.
   */
  private final int onTheFlyIdlePeriodMin;

  private final OlapRolePermissions administrator = new OlapRoleFullControlPermissions(OlapPrincipal.ADMINISTRATOR_ROLE);
  private final Map<String, OlapRolePermissions> onTheFlyRoles = new ConcurrentHashMap<>();
  /**
   * Daemon thread, so the sweeper alone does not keep the JVM running.
   */
  private final ScheduledExecutorService expiry = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "on-the-fly-roles");
    thread.setDaemon(true);
    return thread;
  });

  public OlapPermissionsService(File rolesDirectory, int onTheFlyIdlePeriodMin) {
    this.rolesDirectory = rolesDirectory;
    this.onTheFlyIdlePeriodMin = onTheFlyIdlePeriodMin;
    // The first sweep runs one minute after construction, then each one a minute after the
    // previous one ends. With a 30-minute idle period, a role can outlive it by up to about a
    // minute plus the sweep time.
    expiry.scheduleWithFixedDelay(this::dropExpiredOnTheFlyRoles, 1, 1, TimeUnit.MINUTES);
  }

  @Override
  public OlapRolePermissions getAdministratorRolePermissions() {
    return administrator;
  }

  @Nullable
  @Override
  public OlapRolePermissions getRolePermissions(String roleName) {
    if (OlapPrincipal.ADMINISTRATOR_ROLE.equals(roleName)) {
      return administrator;
    }
    // The role name becomes the file name: role "sales" is read from sales.xml in the roles
    // directory.
    File file = new File(rolesDirectory, roleName + ".xml");
    // A missing file, or a directory of that name, yields null (unknown role) instead of an error.
    if (!file.isFile()) {
      return null;
    }
    try {
      OlapRoleDefinition definition = (OlapRoleDefinition) JAXBContext.newInstance(OlapRoleDefinition.class).createUnmarshaller().unmarshal(file);
      return createPermissions(definition);
    } catch (JAXBException ex) {
      // A file that cannot be unmarshalled is logged and then treated like an unknown role.
      OlapLoggers.AUTHORIZATION.error("[auth] could not read the role [" + file.getAbsolutePath() + "]", ex);
      return null;
    }
  }

  @Override
  public <D extends IOlapOnTheFlyRoleDescription<D>> OlapRolePermissions getOnTheFlyRolePermissions(OlapPrincipal principal, D description) throws OlapOnTheFlyRoleDescriptionException {
    String roleName = description.getRoleName();
    OlapRolePermissions existing = onTheFlyRoles.get(roleName);
    if (existing != null) {
      // A cache hit refreshes the role's last-use mark and returns the cached role, so any
      // template named by this description is not consulted.
      existing.resetOnTheFlyLastUsed();
      return existing;
    }
    // The template goes through getRolePermissions, so it may be the administrator role or a role
    // file read from disk again.
    OlapRolePermissions template = getRolePermissions(description.getTemplateRoleName());
    if (template == null) {
      throw new OlapOnTheFlyRoleDescriptionException(principal.getName(), "unknown role template [" + description.getTemplateRoleName() + "]");
    }
    OlapRoleDefinition definition = description.createBuilder(true).createRoleDefinition(description, principal, template.getDefinition());
    OlapRolePermissions permissions = createPermissions(definition);
    permissions.setAsOnTheFly(template);
    // Two threads may build the same role at once; putIfAbsent keeps the first one stored, and the
    // other caller's instance is discarded, so both callers get the cached instance.
    OlapRolePermissions raced = onTheFlyRoles.putIfAbsent(roleName, permissions);
    return raced != null ? raced : permissions;
  }

  void dropExpiredOnTheFlyRoles() {
    // Runs on the sweeper thread; each expired entry is logged and removed, and the others stay.
    onTheFlyRoles.entrySet().removeIf(entry -> {
      boolean expired = entry.getValue().isOnTheFlyIdlePeriodExpired(onTheFlyIdlePeriodMin);
      if (expired) {
        OlapLoggers.AUTHORIZATION.info("[auth] dropping the idle on-the-fly role [" + entry.getKey() + "]");
      }
      return expired;
    });
  }

  private static OlapRolePermissions createPermissions(OlapRoleDefinition definition) {
    // The definition's own full-control flag chooses the class; full-control roles keep their
    // definition, all others become OlapRoleFlatPermissions.
    return definition.isFullControl() ? new OlapRoleFullControlPermissions(definition.getName(), definition) : new OlapRoleFlatPermissions(definition);
  }

  @Override
  public void shutdownNow() {
    // Stops the sweeper; on-the-fly roles already cached stay in the map.
    expiry.shutdownNow();
  }
}
