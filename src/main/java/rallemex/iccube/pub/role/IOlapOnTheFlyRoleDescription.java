package rallemex.iccube.pub.role;

import java.io.Serializable;

/**
 * Describes a role that the server creates on the fly for a user (e.g. from the claims an
 * authentication plug-in reads), from a template role. Implementations get their role name from
 * {@link OlapOnTheFlyRoleNameFactory}.
 */
public interface IOlapOnTheFlyRoleDescription<D extends IOlapOnTheFlyRoleDescription<D>> extends Serializable {

  /**
   * Keeps the role names of different kinds of description apart.
   */
  String getNameSpace();

  String getTemplateRoleName();

  String getRoleName();

  String getRoleNameForMdxExecutionProfile();

  String getRoleNameForDocs();

  @Deprecated
  IOlapOnTheFlyRoleDefinitionBuilder<D> createBuilder();

  IOlapOnTheFlyRoleDefinitionBuilder<D> createBuilder(boolean isWithAI);
}
