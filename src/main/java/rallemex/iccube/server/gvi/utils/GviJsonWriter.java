package rallemex.iccube.server.gvi.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.jetbrains.annotations.Nullable;

/**
 * Writes JSON text piece by piece: raw text, and keys and values as JSON.
 */
public class GviJsonWriter
{
	private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

	private final StringBuilder sb = new StringBuilder();

	/**
	 * Raw JSON text (e.g. "{" or ",").
	 */
	public GviJsonWriter write(String raw)
	{
		sb.append(raw);
		return this;
	}

	/**
	 * "key":value, the value as JSON (a string, number or object).
	 */
	public GviJsonWriter write(String key, @Nullable Object value)
	{
		writeKey(key).write(":");
		sb.append(JSON.toJson(value));
		return this;
	}

	public GviJsonWriter writeKey(String key)
	{
		return writeString(key);
	}

	public GviJsonWriter writeString(@Nullable String value)
	{
		sb.append(JSON.toJson(value));
		return this;
	}

	public String asString()
	{
		return sb.toString();
	}
}
