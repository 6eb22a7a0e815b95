package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.cube.OlapCube;

/**
 * The permissions of a role on a schema.
 */
public interface IOlapSchemaPermission {

  IOlapCubePermission getCubePermissions(OlapCube cube);

  IOlapDimensionsPermission getDimensionsPermissions(OlapCube cube);
}
