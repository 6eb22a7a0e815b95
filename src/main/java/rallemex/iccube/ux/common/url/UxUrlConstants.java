package rallemex.iccube.ux.common.url;

/**
 * The URLs of the server's applications and APIs.
 */
public abstract class UxUrlConstants
{
    /**
     * The UX requests: one path a request name.
     */
    public static final String API_URL_UX = "/icCube/api/ux";

    /**
     * The web applications.
     */
    public static final UxUrl APP_URL_CONSOLE = new UxUrl("/icCube/console");
    public static final UxUrl APP_URL_ADMIN = new UxUrl("/icCube/admin");
    public static final UxUrl APP_URL_BUILDER = new UxUrl("/icCube/builder");
    public static final UxUrl APP_URL_MDX = new UxUrl("/icCube/mdx");
    public static final UxUrl APP_URL_DASHBOARDS = new UxUrl("/icCube/dashboards");
    public static final UxUrl APP_URL_REPORTING = new UxUrl("/icCube/reporting");
    public static final UxUrl APP_URL_HELP = new UxUrl("/icCube/doc");
}
