package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

/**
 * The permissions of a role on a dimension.
 */
public interface IOlapDimensionPermission {

  IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy);
}
