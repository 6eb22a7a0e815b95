package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a role on a schema, the same on each of its cubes, dimensions and
 * hierarchies: the members it may see (all of them without a member filter), named as the request
 * names them.
 */
public class OlapSchemaPermission implements IOlapSchemaPermission, IOlapCubePermission, IOlapDimensionsPermission, IOlapDimensionPermission, IOlapHierarchyPermission {

  public static final OlapSchemaPermission ALL = new OlapSchemaPermission(null);

  @Nullable
  private final OlapMemberFilter memberFilter;

  public OlapSchemaPermission(@Nullable OlapMemberFilter memberFilter) {
    this.memberFilter = memberFilter;
  }

  @Override
  public IOlapCubePermission getCubePermissions(OlapCube cube) {
    return this;
  }

  @Override
  public IOlapDimensionsPermission getDimensionsPermissions(OlapCube cube) {
    return this;
  }

  @Override
  public OlapNameContext getNamingContext(OlapRequestNamesContext requestNamesContext) {
    return requestNamesContext;
  }

  @Nullable
  @Override
  public OlapMemberFilter getMemberFilter() {
    return memberFilter;
  }

  @Override
  public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
    return this;
  }

  @Override
  public IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy) {
    return this;
  }
}
