package rallemex.iccube.ux.console;

/**
 * Constants shared by the UX console and the server.
 */
public abstract class UxConsoleConstants
{
    /**
     * The names of the UX requests: a request names its query meta by one of them.
     */
    public enum QueryName
    {
        MdxFiles,
        MdxFileContent,
        CreateMdxFileDirectory,
        DeleteMdxFile,
        MoveMdxFile,
        ReportingMdxMetaInfo,
        Alert,
        DeleteAlert,
        AlertModel,
        // Named by the actions of the alerts' answers (their requests are not in this build).
        Alerts,
        SaveAlert,
        Cron,
        Request,
        Complete,
        FileChooser,
    }
}
