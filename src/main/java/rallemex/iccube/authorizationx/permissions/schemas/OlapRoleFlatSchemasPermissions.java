package rallemex.iccube.authorizationx.permissions.schemas;

import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.OlapSchemaPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The schemas permissions of a role that has no full control, from its flat definition.
 */
public class OlapRoleFlatSchemasPermissions extends OlapRoleSchemasPermissions {

  @Nullable
  private final IOlapRoleSchemasDefinition definition;

  public OlapRoleFlatSchemasPermissions(@Nullable IOlapRoleSchemasDefinition definition) {
    this.definition = definition;
  }

  public String getDefinition() {
    return definition == null ? "" : definition.getDefinition();
  }

  /**
   * A "schema: S" line gives every member of S; "schema: S ; dimension: D ; hierarchy: H ; member:
   * M" lines limit the hierarchy D.H of S to the members named; a schema no line names is not seen.
   */
  @Nullable
  @Override
  protected IOlapSchemaPermission getSchemaPermission(OlapSchema schema) {
    boolean granted = false;
    boolean whole = false;
    Map<String, Set<String>> membersByHierarchy = new HashMap<>();
    for (String line : getDefinition().split("\n")) {
      Map<String, String> parts = new HashMap<>();
      for (String part : line.trim().startsWith("--") ? new String[0] : line.split(";")) {
        int colon = part.indexOf(':');
        if (colon > 0) {
          parts.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
        }
      }
      if (!schema.getName().equals(parts.get("schema"))) {
        continue;
      }
      granted = true;
      if (parts.containsKey("member")) {
        membersByHierarchy.computeIfAbsent(parts.get("dimension") + "." + parts.get("hierarchy"), key -> new HashSet<>()).add(parts.get("member"));
      } else {
        whole = true;
      }
    }
    if (!granted) {
      return null;
    }
    if (whole) {
      return OlapSchemaPermission.ALL;
    }
    return new OlapSchemaPermission(new OlapMemberFilter(member -> {
      Set<String> members = membersByHierarchy.get(hierarchyKey(member));
      return members == null || members.contains(member.getNameX());
    }));
  }

  private static String hierarchyKey(OlapMember member) {
    return member.getLevel().getDimension().getNameX() + "." + member.getLevel().getHierarchy().getNameX();
  }
}
