package rallemex.iccube.ux.common.meta;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.common.url.UxUrl;
import rallemex.iccube.ux.common.url.UxUrlConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes a kind of UX request: its name, and how a request's parameters make the query that
 * answers it. One instance per kind is registered in the request processor.
 */
public abstract class UxQueryMeta
{
    private final UxConsoleConstants.QueryName name;

    protected UxQueryMeta(UxConsoleConstants.QueryName name)
    {
        this.name = name;
    }

    public UxConsoleConstants.QueryName getName()
    {
        return name;
    }

    /**
     * The URL that sends this request.
     */
    public UxUrl createQueryUrl()
    {
        return createQueryUrl(name);
    }

    public abstract UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException;

    /**
     * The URL that sends the request of that name.
     */
    public static UxUrl createQueryUrl(UxConsoleConstants.QueryName name)
    {
        return new UxUrl(UxUrlConstants.API_URL_UX + "/" + name.name());
    }

    /**
     * The page of the documentation about this request; null when there is none.
     */
    @Nullable
    public UxUrl helpUrl()
    {
        return null;
    }

    /**
     * The actions the client offers with this request's answer (a list that accepts add).
     */
    public List<UxAction> createActions(UxQueryContext context)
    {
        return new ArrayList<UxAction>();
    }
}
