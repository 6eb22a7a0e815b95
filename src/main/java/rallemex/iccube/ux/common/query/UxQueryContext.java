/*
 * Wraps one request's server context together with the processor that runs the query, and gives
 * queries short paths to the user name, translation services, engine, schedulers, request status,
 * configuration flags and admin use cases. The getters look their values up through the server
 * request context on each call and cache nothing. convertToUxModel hands model conversion to the
 * model type that the processor creates for the bean's class.
 */
package rallemex.iccube.ux.common.query;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduler;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.iccube.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.iccube.ux.common.model.UxModel;
import rallemex.iccube.ux.common.model.UxModelType;
import rallemex.iccube.ux.common.reply.UxApi;
import rallemex.iccube.ux.common.usecase.UxUseCase;
import rallemex.iccube.ux.processor.UxBabylonService;
import rallemex.iccube.ux.processor.UxRequestProcessor;
import rallemex.iccube.ux.processor.UxServerRequestContext;

/**
 * What a UX query runs with: the request's server context (user, permissions, server).
 */
public class UxQueryContext
{
    /**
     * Source of every value the getters return; set once, when the context is built for a request.
     */
    private final UxServerRequestContext serverRequestContext;
    /**
     * Used only to create model types in convertToUxModel.
     */
    private final UxRequestProcessor processor;

    /**
     * @param processor the processor running the query: its model types convert the models.
     */
    public UxQueryContext(UxServerRequestContext serverRequestContext, UxRequestProcessor processor)
    {
        this.serverRequestContext = serverRequestContext;
        this.processor = processor;
    }

    public UxServerRequestContext asServerRequestContext()
    {
        return serverRequestContext;
    }

    public String getUserName()
    {
        // The name of the principal of the request's engine session; query and error-reply log
        // lines show it.
        return serverRequestContext.getSessionContext().getOlapEngineSessionContext().getPrincipal().getName();
    }

    public OlapBabylonService getOlapBabylonService()
    {
        return serverRequestContext.getOlapEngineRequestContext().getBabylonService();
    }

    public UxBabylonService getUxBabylonService()
    {
        // A new UxBabylonService on each call, for the REST API and the request's locale, so
        // use-case, action and field captions follow that locale.
        return new UxBabylonService(UxApi.REST, serverRequestContext.getOlapEngineRequestContext().getLocale());
    }

    public OlapEngineComponent getOlapEngineComponent()
    {
        return serverRequestContext.getApplicationContext().getOlapEngineApplicationContext().getOlapEngineComponent();
    }

    public OlapRuntimeContext asRuntimeContext()
    {
        return serverRequestContext.getOlapEngineRequestContext();
    }

    public IcCubeServerApplicationContext getApplicationContext()
    {
        return serverRequestContext.getApplicationContext();
    }

    public IcCubeScheduler getScheduler(IcCubeSchedulerKind kind)
    {
        return getApplicationContext().getScheduler(kind);
    }

    public IcCubeRequestStatusManager getRequestStatusManager()
    {
        return getApplicationContext().getRequestStatusManager();
    }

    public boolean isReportVizEnabled()
    {
        // Read from the application's configuration properties on each call.
        return getApplicationContext().getConfiguration().getProperties().isReportVizEnabled();
    }

    public boolean isReportV8Enabled()
    {
        return getApplicationContext().getConfiguration().getProperties().isReportV8Enabled();
    }

    public UxUseCase getUseCase(UxAdminUseCaseName name)
    {
        // Builds a new use case through the admin repository, with its caption translated in this
        // request's locale.
        return UxAdminUseCaseRepository.getUseCase(this, name);
    }

    /**
     * The model (property sheet and values) of a bean, by the model type the processor registered
     * for the bean's class.
     *
     * @param revNumber the revision of the bean's store the model is read at.
     */
    public UxModel convertToUxModel(int revNumber, Object model)
    {
        // Looked up by the exact runtime class of the bean; a null answer means no type exists for
        // that class.
        UxModelType<?> type = processor.createModelType(model.getClass());
        if (type == null)
            throw new IllegalStateException("no UX model type for " + model.getClass().getName());
        // A top-level model has no owner, so null is passed as the owner; nested beans get their
        // owner inside UxModelType.convert.
        return type.convert(this, revNumber, null, model);
    }
}
