package rallemex.iccube.ux.common.reply;

/**
 * The codes of the errors a UX request answers.
 */
public enum UxErrorCode
{
    /** No query of that name is registered. */
    QUERY_UNKNOWN,
    /** The query failed while running; the detail is its message. */
    QUERY_FAILED,
    PARAM_MISSING,
    FILE_UNKNOWN,
    ALERT_UNKNOWN,
}
