package rallemex.iccube.ux.common.query;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdException;

/**
 * The parameters of a request do not make a query; the request answers the error.
 */
public class UxQueryParserException extends CdException
{
    private final CdError error;

    public UxQueryParserException(CdError error)
    {
        super(error.toString());
        this.error = error;
    }

    public CdError getError()
    {
        return error;
    }
}
