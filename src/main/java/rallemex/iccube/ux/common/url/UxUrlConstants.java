package rallemex.iccube.ux.common.url;

/**
 * The URLs of the server's applications and APIs.
 */
public abstract class UxUrlConstants
{
    /**
     * The UX requests: one path a request name.
     */
    public static final String API_URL_UX = "/olap/api/ux";

    /**
     * The web applications.
     */
    public static final UxUrl APP_URL_CONSOLE = new UxUrl("/olap/console");
    public static final UxUrl APP_URL_ADMIN = new UxUrl("/olap/admin");
    public static final UxUrl APP_URL_BUILDER = new UxUrl("/olap/builder");
    public static final UxUrl APP_URL_MDX = new UxUrl("/olap/mdx");
    public static final UxUrl APP_URL_DASHBOARDS = new UxUrl("/olap/dashboards");
    public static final UxUrl APP_URL_REPORTING = new UxUrl("/olap/reporting");
    public static final UxUrl APP_URL_HELP = new UxUrl("/olap/doc");
}
