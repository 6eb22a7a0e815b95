package rallemex.iccube.server.gvi.request.common;

/**
 * The kind of a GVI query (every query of this build is OTHER).
 */
public enum GviQueryKind
{
	OTHER
}
