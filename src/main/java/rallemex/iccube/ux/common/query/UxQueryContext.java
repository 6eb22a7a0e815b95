package rallemex.iccube.ux.common.query;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.ux.common.reply.UxApi;
import rallemex.iccube.ux.processor.UxBabylonService;
import rallemex.iccube.ux.processor.UxServerRequestContext;

/**
 * What a UX query runs with: the request's server context (user, permissions, server).
 */
public class UxQueryContext
{
    private final UxServerRequestContext serverRequestContext;

    public UxQueryContext(UxServerRequestContext serverRequestContext)
    {
        this.serverRequestContext = serverRequestContext;
    }

    public UxServerRequestContext asServerRequestContext()
    {
        return serverRequestContext;
    }

    public String getUserName()
    {
        return serverRequestContext.getSessionContext().getOlapEngineSessionContext().getPrincipal().getName();
    }

    public OlapBabylonService getOlapBabylonService()
    {
        return serverRequestContext.getOlapEngineRequestContext().getBabylonService();
    }

    public UxBabylonService getUxBabylonService()
    {
        return new UxBabylonService(UxApi.REST, serverRequestContext.getOlapEngineRequestContext().getLocale());
    }

    public OlapEngineComponent getOlapEngineComponent()
    {
        return serverRequestContext.getApplicationContext().getOlapEngineApplicationContext().getOlapEngineComponent();
    }
}
