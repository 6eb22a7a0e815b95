package rallemex.iccube.ux.admin.queries.completion;

/**
 * What a completion lists: the roles, the deployed schemas.
 */
public enum UxCompletionType {
    role,
    deployedSchema,
}
