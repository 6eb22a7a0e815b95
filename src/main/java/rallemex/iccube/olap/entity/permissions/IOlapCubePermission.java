package rallemex.iccube.olap.entity.permissions;

/**
 * The permissions of a role on a cube.
 */
public interface IOlapCubePermission {
}
