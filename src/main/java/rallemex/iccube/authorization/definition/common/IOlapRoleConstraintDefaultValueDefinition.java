package rallemex.iccube.authorization.definition.common;

import org.jetbrains.annotations.Nullable;

/**
 * A part of a role definition whose default value depends on its owner (e.g. a full-control role).
 */
public interface IOlapRoleConstraintDefaultValueDefinition {

  void setupConstrainedDefaultValues(@Nullable Object owner);
}
