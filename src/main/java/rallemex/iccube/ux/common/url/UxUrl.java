/*
 * Builds a URL from a path and query parameters kept in the order they were first added; addParam
 * returns this so that calls chain.
 */
package rallemex.iccube.ux.common.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A URL of the server: a path and its query parameters.
 */
public class UxUrl
{
    private final String path;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public UxUrl(String path)
    {
        this.path = path;
    }

    /**
     * A null value leaves the parameter out of the URL.
     */
    public UxUrl addParam(String name, @Nullable String value)
    {
        // A repeated name replaces the value but keeps its first position.
        params.put(name, value);
        return this;
    }

    public String toUrl()
    {
        StringBuilder sb = new StringBuilder(path);
        // The first parameter written gets '?', later ones '&', e.g. path "/x" with a=1, b=null
        // and c="d e" gives "/x?a=1&c=d+e".
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet())
        {
            if (param.getValue() == null)
                continue;
            sb.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return sb.toString();
    }
}
