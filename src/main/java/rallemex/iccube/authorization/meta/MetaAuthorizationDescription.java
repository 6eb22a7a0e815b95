/*
 * Collects, in order, the grants a meta on-the-fly role is built from: whole schemas, or chosen
 * members of one hierarchy of a schema. It is serializable along with its grants.
 */
package rallemex.iccube.authorization.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What a meta on-the-fly role may see, as an authentication plug-in describes it: whole schemas,
 * or schemas whose hierarchy is limited to some members.
 */
public class MetaAuthorizationDescription implements Serializable {

  private final List<Grant> grants = new ArrayList<>();

  public MetaAuthorizationDescription addSchema(String schema) {
    // No dimension and no hierarchy marks a whole-schema grant; readers tell the two kinds apart
    // by a null dimension.
    grants.add(new Grant(schema, null, null, List.of()));
    return this;
  }

  public MetaAuthorizationDescription addMembers(String schema, String dimension, String hierarchy, String... members) {
    // Arrays.asList wraps the varargs array in a fixed-size list; passing no members gives a grant
    // with an empty list.
    grants.add(new Grant(schema, dimension, hierarchy, Arrays.asList(members)));
    return this;
  }

  public List<Grant> getGrants() {
    // The live list is returned, so adding to it changes this description.
    return grants;
  }

  public static class Grant implements Serializable {
    final String schema;
    @Nullable
    final String dimension;
    @Nullable
    final String hierarchy;
    final List<String> members;

    Grant(String schema, @Nullable String dimension, @Nullable String hierarchy, List<String> members) {
      this.schema = schema;
      this.dimension = dimension;
      this.hierarchy = hierarchy;
      this.members = members;
    }
  }
}
