package rallemex.iccube.server.gvi.request.common;

/**
 * The kind of a GVI query, as the request logs count them.
 */
public enum GviQueryKind
{
	OTHER
}
