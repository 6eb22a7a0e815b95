package rallemex.iccube.olap.component.context;

/**
 * Loggers attached to a session (named in signatures only).
 */
public interface IOlapContextLoggers {
}
