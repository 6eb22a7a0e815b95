package rallemex.iccube.ux.processor;

import rallemex.common.exception.CdError;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestType;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.common.reply.UxErrorCode;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A UX request as the client sends it: the name of its query and its parameters.
 */
public class UxServerRequestParams
{
    private final String queryName;
    private final Map<String, String> parameters;
    private final OlapRequestId requestId;

    public UxServerRequestParams(String queryName, Map<String, String> parameters)
    {
        this.queryName = queryName;
        this.parameters = parameters;
        this.requestId = OlapRequestId.next(OlapRequestType.UX, null);
    }

    public String getQueryName()
    {
        return queryName;
    }

    public OlapRequestId getRequestId()
    {
        return requestId;
    }

    /**
     * @return null when the request has no such parameter.
     */
    @Nullable
    public String getStringParameter(String name)
    {
        return parameters.get(name);
    }

    /**
     * @throws UxQueryParserException (PARAM_MISSING) when the request has no such parameter.
     */
    public boolean getBooleanParameter(String name) throws UxQueryParserException
    {
        String value = parameters.get(name);
        if (value == null)
            throw new UxQueryParserException(CdError.create(UxErrorCode.PARAM_MISSING, name));
        return Boolean.parseBoolean(value);
    }
}
