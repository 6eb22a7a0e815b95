package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a role on the dimensions of a cube.
 */
public interface IOlapDimensionsPermission {

  OlapNameContext getNamingContext(OlapRequestNamesContext requestNamesContext);

  /**
   * @return null when every member is visible.
   */
  @Nullable
  OlapMemberFilter getMemberFilter();

  IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension);
}
