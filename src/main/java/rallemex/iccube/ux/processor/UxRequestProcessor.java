/*
 * Dispatches UX requests by name to registered query metas and turns each outcome into a JSON
 * reply. The create factory registers the MDX file, MDX meta info and alert metas, plus one model
 * type. process then looks up the meta by the request's query name, parses the request, executes
 * the query and serializes the reply. An unknown name, a parser exception or a runtime exception
 * each become an error reply instead of propagating. Both registries are concurrent maps, so
 * registration and lookup may run on different threads.
 */
package rallemex.iccube.ux.processor;

import rallemex.common.exception.CdError;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerAlertJobDefinition;
import rallemex.iccube.ux.admin.queries.alerts.UxAlertModelQueryMeta;
import rallemex.iccube.ux.admin.queries.alerts.UxAlertModelType;
import rallemex.iccube.ux.admin.queries.alerts.UxAlertQueryMeta;
import rallemex.iccube.ux.admin.queries.alerts.UxDeleteAlertQueryMeta;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.model.UxModelType;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.common.reply.UxErrorCode;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.gvi.UxReportingMdxMetaInfoQueryMeta;
import rallemex.iccube.ux.mdx.queries.files.UxCreateMdxFileDirectoryQueryMeta;
import rallemex.iccube.ux.mdx.queries.files.UxDeleteMdxFileQueryMeta;
import rallemex.iccube.ux.mdx.queries.files.UxGetMdxFileContentQueryMeta;
import rallemex.iccube.ux.mdx.queries.files.UxGetMdxFilesQueryMeta;
import rallemex.iccube.ux.mdx.queries.files.UxMoveMdxFileQueryMeta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.jetbrains.annotations.Nullable;

/**
 * Processes the UX requests: finds the query meta registered under the request's name, parses the
 * request into a query, runs it and answers its reply as JSON, e.g.
 * {@code {"kind":"ERROR","payload":{"code":"QUERY_UNKNOWN","message":"Foo"}}}.
 */
public class UxRequestProcessor
{
    /**
     * serializeNulls keeps null fields in the JSON, e.g. a use case without a help URL still
     * carries helpUrl as null rather than omitting it.
     */
    private static final Gson JSON = new GsonBuilder().serializeNulls().create();

    /**
     * Keyed by the name of the query name constant, which is matched against the query name the
     * request carries.
     */
    private final Map<String, UxQueryMeta> metas = new ConcurrentHashMap<String, UxQueryMeta>();
    /**
     * Keyed by bean class with an exact match, so a subclass is not found under its parent's
     * entry.
     */
    private final Map<Class<?>, Supplier<? extends UxModelType<?>>> modelTypes = new ConcurrentHashMap<>();

    /**
     * The processor with the server's query metas registered, as the engine creates it.
     */
    public static UxRequestProcessor create()
    {
        UxRequestProcessor processor = new UxRequestProcessor();
        processor.register(UxGetMdxFilesQueryMeta.MdxFiles);
        processor.register(UxGetMdxFileContentQueryMeta.MdxFileContent);
        processor.register(UxCreateMdxFileDirectoryQueryMeta.CreateMdxFileDirectory);
        processor.register(UxDeleteMdxFileQueryMeta.DeleteMdxFile);
        processor.register(UxMoveMdxFileQueryMeta.MoveMdxFile);
        processor.register(UxReportingMdxMetaInfoQueryMeta.ReportingMdxMetaInfo);
        processor.register(UxAlertQueryMeta.Alert);
        processor.register(UxDeleteAlertQueryMeta.DeleteAlert);
        processor.register(UxAlertModelQueryMeta.AlertModel);
        // Each lookup for the alert job definition class gets a new UxAlertModelType from the
        // constructor reference.
        processor.registerModelType(IcCubeSchedulerAlertJobDefinition.class, UxAlertModelType::new);
        return processor;
    }

    public void register(UxQueryMeta meta)
    {
        // A meta registered under a name already present replaces the previous one.
        metas.put(meta.getName().name(), meta);
    }

    public String process(UxServerRequestContext requestContext, UxServerRequestParams params)
    {
        // The reply is built first, so a failure handled in processReply reaches the client as a
        // JSON error reply.
        return JSON.toJson(processReply(requestContext, params));
    }

    private UxReply processReply(UxServerRequestContext requestContext, UxServerRequestParams params)
    {
        // The context is created before the lookup so that every error reply, including the
        // unknown-name one, can be built with it.
        UxQueryContext queryContext = new UxQueryContext(requestContext, this);
        UxQueryMeta meta = metas.get(params.getQueryName());
        if (meta == null)
            return UxReply.error(queryContext, CdError.create(UxErrorCode.QUERY_UNKNOWN, params.getQueryName()));
        try
        {
            // Parsing and execution share one try, so a runtime exception from either is caught
            // below.
            return meta.parseQuery(params).execute(queryContext);
        }
        catch (UxQueryParserException ex)
        {
            // A parser exception carries its own error, e.g. PARAM_MISSING with the parameter name
            // from getBooleanParameter, and is answered without logging.
            return UxReply.error(queryContext, ex.getError());
        }
        catch (RuntimeException ex)
        {
            // Only unexpected failures are logged, with the request id and query name so the log
            // line can be matched to the reply.
            OlapLoggers.UX_REQUEST.error("[UX] " + params.getRequestId() + " " + params.getQueryName() + " failed", ex);
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null into the error.
            return UxReply.error(queryContext, CdError.create(UxErrorCode.QUERY_FAILED, String.valueOf(ex.getMessage())));
        }
    }

    /**
     * The models of the beans of that class are set up by a new model type from the factory.
     */
    public void registerModelType(Class<?> beanClass, Supplier<? extends UxModelType<?>> factory)
    {
        // Registering a class again replaces its factory.
        modelTypes.put(beanClass, factory);
    }

    @Nullable
    public UxModelType<?> createModelType(Class<?> beanClass)
    {
        Supplier<? extends UxModelType<?>> factory = modelTypes.get(beanClass);
        // Null when no factory is registered for exactly that class; otherwise the supplier is
        // called on each lookup.
        return factory != null ? factory.get() : null;
    }
}
