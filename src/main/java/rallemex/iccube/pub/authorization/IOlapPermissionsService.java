package rallemex.iccube.pub.authorization;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.pub.role.OlapOnTheFlyRoleDescriptionException;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of the roles: the administrator, the roles of the roles directory and the
 * on-the-fly roles created for users from a description.
 */
public interface IOlapPermissionsService {

  OlapRolePermissions getAdministratorRolePermissions();

  /**
   * @return null for an unknown role.
   */
  @Nullable
  OlapRolePermissions getRolePermissions(String roleName);

  /**
   * The on-the-fly role of the description, created from its template role the first time and
   * kept until it has been idle for the idle period.
   */
  <D extends IOlapOnTheFlyRoleDescription<D>> OlapRolePermissions getOnTheFlyRolePermissions(OlapPrincipal principal, D description) throws OlapOnTheFlyRoleDescriptionException;

  void shutdownNow();
}
