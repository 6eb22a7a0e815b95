package rallemex.iccube.olap.entity.permissions;

/**
 * The permissions of a role on a hierarchy.
 */
public interface IOlapHierarchyPermission {
}
