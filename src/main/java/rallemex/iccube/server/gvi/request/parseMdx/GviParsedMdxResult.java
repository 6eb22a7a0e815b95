/*
 * Carries the outcome of parsing an MDX statement: the requested version, the schema and cube
 * names, an error flag, and on success the referenced measures and a cube name. It is only
 * serialized to JSON by Gson, which leaves out the measures and cube when they are null.
 */
package rallemex.iccube.server.gvi.request.parseMdx;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviParsedMdxResult
{
	private final int version;
	private final String schemaName;
	private final String cubeName;

	private final boolean parseError;
	@Nullable
	private final List<String> measures;
	@Nullable
	private final String cube;

	/**
	 * Used when no parse took place: there is no error flag and there are no measures.
	 */
	public GviParsedMdxResult(int version, String schemaName, String cubeName)
	{
		this(version, schemaName, cubeName, null, null);
	}

	public GviParsedMdxResult(int version, String schemaName, String cubeName, @Nullable List<String> measures,
			@Nullable String cube)
	{
		this.version = version;
		this.schemaName = schemaName;
		this.cubeName = cubeName;
		this.parseError = false;
		this.measures = measures;
		this.cube = cube;
	}

	public GviParsedMdxResult(int version, String schemaName, String cubeName, boolean parseError)
	{
		this.version = version;
		this.schemaName = schemaName;
		this.cubeName = cubeName;
		this.parseError = parseError;
		this.measures = null;
		this.cube = null;
	}
}
