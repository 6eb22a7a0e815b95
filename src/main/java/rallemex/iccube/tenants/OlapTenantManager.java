package rallemex.iccube.tenants;

/**
 * The tenants of a multi-tenant server (named in signatures only).
 */
public class OlapTenantManager {
}
