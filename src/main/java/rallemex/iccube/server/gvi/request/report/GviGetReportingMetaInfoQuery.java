/*
 * Answers a reporting meta-info request with one JSON object that the client reads at startup. The
 * object holds AI settings, console and application links, environment, locales, server version,
 * feature flags, permissions, document-editor folders, user details and paper formats, plus an
 * optional schema list and a detailed description of one schema's cubes, dimensions, hierarchies,
 * levels, measures, sets and data sources. doExecute calls one setup* builder per section, each
 * returning a JSON fragment string, and setupMetaInfoJson joins the fragments under fixed keys.
 * The client version from the inherited version field decides which sections are filled and how
 * names and captions are split. The result goes back as a one-row, two-column data table.
 */
package rallemex.iccube.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.collection.CdPair;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.common.version.CdVersion;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapDashboardsFeature;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.iccube.builder.model.impl.reportquery.OlapReportDataSourceMeta;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.fs.OlapPath;
import rallemex.iccube.gwt.server.reporting.component.OlapReportConfigFileType;
import rallemex.iccube.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.iccube.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.iccube.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.iccube.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.iccube.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.iccube.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.iccube.gwt.server.reporting.repository.gizmos.OlapDocsGizmosRepository;
import rallemex.iccube.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.iccube.olap.component.OlapMissingSchemaException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapCubeInfo;
import rallemex.iccube.olap.entity.OlapEntitySubType;
import rallemex.iccube.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionMeta;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.special.time.OlapTimeDimension;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.eval.set.OlapSetInfoEx;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaInfo;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.pub.authentication.IOlapAuthenticationService;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;
import rallemex.iccube.server.configuration.IcCubeServerProperties;
import rallemex.iccube.server.configuration.ai.IcCubeAIConfiguration;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.gvi.request.common.GviDataTableResponse;
import rallemex.iccube.server.gvi.request.common.GviQuery;
import rallemex.iccube.server.gvi.request.common.GviQueryContext;
import rallemex.iccube.server.gvi.request.common.GviResponse;
import rallemex.iccube.server.gvi.request.common.GviSchemaOlapEngineQuery;
import rallemex.iccube.server.gvi.request.common.errors.GviException;
import rallemex.iccube.server.gvi.request.common.errors.GviSchemaNotFoundException;
import rallemex.iccube.server.gvi.utils.GviJsonWriter;
import rallemex.iccube.server.print.IcCubePrintComponentConfiguration;
import rallemex.iccube.server.repository.Node;
import rallemex.iccube.server.request.processor.print.IcCubePrintService;
import rallemex.iccube.server.request.processor.print.paper.IcCubePaperRatio;
import rallemex.iccube.server.request.processor.print.paper.IcCubePaperSize;
import rallemex.iccube.server.request.processor.print.paper.IcCubePaperSizes;
import rallemex.iccube.server.request.request.common.IcCubeServerRequestContext;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequestContext;
import rallemex.iccube.server.version.IcCubeServerVersion;
import rallemex.iccube.ux.admin.queries.users.UxUserPhotoQueryMeta;
import rallemex.iccube.ux.common.app.UxApp;
import rallemex.iccube.ux.common.reply.UxApi;
import rallemex.iccube.ux.common.url.UxUrl;
import rallemex.iccube.ux.common.url.UxUrlConstants;
import rallemex.iccube.ux.processor.UxBabylonService;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Runs against the schema returned by getSchema(), which may be null, and reads the client version
 * from the inherited version field. Both values, together with withoutSchemaInfo, decide how much
 * of the payload is produced.
 */
public class GviGetReportingMetaInfoQuery extends GviSchemaOlapEngineQuery {


    /**
     * When true, no schema list, cube list or schema detail is built. The skip placeholders are
     * then never used, because skip also needs this flag to be false.
     */
    private final boolean withoutSchemaInfo;

    /**
     * The schema may be null; doExecute then writes no schemaInfo section even when schema info is
     * requested.
     */
    public GviGetReportingMetaInfoQuery(DataSourceParameters dsParameters, String id, @Nullable String schema, boolean withoutSchemaInfo, boolean withWidgetTemplates) {
        super(dsParameters, id, schema);
        this.withoutSchemaInfo = withoutSchemaInfo;
    }

    @Override
    public boolean isForMdxConsole() {
        return true;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Get Reporting Meta Info";
    }

    /**
     * True only when a client version is known and is at least 8.0.0. A null version counts as
     * older, so such a request gets the full legacy payload, including the schema and cube lists.
     */
    protected boolean isReportingMF() {
        return version != null && version.isGreaterOrEqual(CdVersion.V_8_0_0);
    }

    /**
     * Splits identifiers from display text from 8.0.0 on. With this set, dimensions, hierarchies,
     * levels and measures get both a "name" from getName and a "caption" from getCaption. Without
     * it, "name" carries the localized caption and no separate caption is sent.
     */
    protected boolean isFixingNameCaption() {
        return isReportingMF();
    }

    /**
     * Builds every section first, then the optional schema parts, then wraps the assembled JSON in
     * a data table. GviSchemaNotFoundException from setupSchemaJson and TypeMismatchException from
     * the table code propagate to the caller unchanged.
     */
    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException {
        final IcCubeServerRequestContext requestContext = queryContext.getIcCubeServerRequestContext();
        final IcCubePrintComponentConfiguration printConfiguration = requestContext.getPrintConfiguration();
        final OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();
        // Worked case: a client at 8.0.0 asking for schema info gives skip = true, so every
        // non-schema section below becomes a "{}" or "[]" placeholder and only the schema detail
        // carries data. The same client with withoutSchemaInfo = true gives skip = false, so all
        // non-schema sections are filled. Older clients always get skip = false.
        final boolean skip = isReportingMF() && !withoutSchemaInfo;

        if (OlapLoggers.GVI_REQUEST_META.isInfoEnabled()) {
            OlapLoggers.GVI_REQUEST_META.info("[GVI] reporting meta-info [withoutSchemaInfo:" + withoutSchemaInfo + "] [schema:" + getSchema() + "] [skip:" + skip + "] [print:" + (printConfiguration != null) + "]");
        }
        // Each builder is called even when skip is true. In that case it returns its constant
        // placeholder before reading any context, so the order of these calls has no side effects
        // to preserve.
        final String versionJson = setupVersionJson(skip);
        final String featuresJson = setupFeaturesJson(requestContext, skip);
        final String appPermsJson = setupAppPermsJson(queryContext, skip);
        // The same builder runs once per editor type (dashboard, application, gadget and query).
        // Each run produces its own folder object from that type's gizmo repository.
        final String editorInfoJson = setupGizmoEditorInfoJson(queryContext, OlapDocsGizmoEntityType.DASHBOARD, skip);
        final String appEditorInfoJson = setupGizmoEditorInfoJson(queryContext, OlapDocsGizmoEntityType.APPLICATION, skip);
        final String gadgetEditorInfoJson = setupGizmoEditorInfoJson(queryContext, OlapDocsGizmoEntityType.GADGET, skip);
        final String queryEditorInfoJson = setupGizmoEditorInfoJson(queryContext, OlapDocsGizmoEntityType.QUERY, skip);
        final String userJson = setupUserJson(queryContext, skip);
        final String consoleJson = setupConsoleJson(queryContext, skip);
        final String appsJson = setupAppsJson(queryContext, skip);
        final String envJson = setupEnvJson(queryContext, skip);
        final String localesJson = setupLocalesJson(queryContext, skip);
        final String paperSizesJson = setupPaperSizesJson(printConfiguration, skip);
        final String paperRatiosJson = setupPaperRatiosJson(printConfiguration, skip);
        final String schemasJson;
        final String cubesJson;
        final String schemaJson;

        // There are three outcomes. Without schema info, all three values are null. Clients at
        // 8.0.0 or later get no schema or cube list but still the detail of the named schema.
        // Older clients get both the lists and the detail.
        if (withoutSchemaInfo) {
            schemasJson = null;
            cubesJson = null;
            schemaJson = null;
        } else {
            if (isReportingMF()) {
                schemasJson = null;
                cubesJson = null;
            } else {
                if (OlapLoggers.GVI_REQUEST_META.isInfoEnabled()) {
                    OlapLoggers.GVI_REQUEST_META.info("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving schema/cube list");
                }
                // One list feeds both setupSchemasJson and setupCubesJson, so the two sections
                // describe the same set of schemas in the same order.
                final List<OlapSchemaInfo> allSchemas = getAuthorizedSchemaInfos(olapEngineRequestContext);

                if (OlapLoggers.GVI_REQUEST_META.isInfoEnabled()) {
                    OlapLoggers.GVI_REQUEST_META.info("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving schema/cube list completed");
                }
                schemasJson = setupSchemasJson(allSchemas);
                cubesJson = setupCubesJson(allSchemas);
            }

            if (OlapLoggers.GVI_REQUEST.isInfoEnabled()) {
                OlapLoggers.GVI_REQUEST.info("[GVI] reporting meta-info [schema:" + getSchema() + "] setup JSON");
            }
            // The detail is built only when a schema was named. With getSchema() null, schemaJson
            // stays null and setupMetaInfoJson leaves the schemaInfo key out.
            schemaJson = getSchema() == null ? null : setupSchemaJson(olapEngineRequestContext).asString();
        }

        final String aiJson = setupAIJson(requestContext, skip);
        // schemasJson and cubesJson may be null at this point; setupMetaInfoJson turns those nulls
        // into JSON null.
        final String metaInfoJson = setupMetaInfoJson(aiJson, consoleJson, appsJson, envJson, localesJson, versionJson, featuresJson, appPermsJson, editorInfoJson, appEditorInfoJson, gadgetEditorInfoJson, queryEditorInfoJson, userJson, paperSizesJson, paperRatiosJson, schemasJson, cubesJson, schemaJson);

        if (OlapLoggers.GVI_REQUEST.isInfoEnabled()) {
            OlapLoggers.GVI_REQUEST.info("[GVI] reporting meta-info [schema:" + getSchema() + "] setup data-table");
        }
        // The whole payload travels as a single text cell in the first column. The second column
        // of the one row is filled with an empty string.
        final DataTable table = new DataTable();

        table.addColumn(new ColumnDescription("meta-info", ValueType.TEXT, "Meta. Info"));
        table.addColumn(new ColumnDescription("widget-templates", ValueType.TEXT, "Widget Templates"));

        final TableRow row = new TableRow();

        row.addCell(metaInfoJson);
        row.addCell("");

        table.addRow(row);

        if (OlapLoggers.GVI_REQUEST.isInfoEnabled()) {
            OlapLoggers.GVI_REQUEST.info("[GVI] reporting meta-info [schema:" + getSchema() + "] completed");
        }
        return new GviDataTableResponse(queryContext, dsParameters, table);
    }

    /**
     * When AI is inactive the result is just an object with "active":false. The timeout, the three
     * prompts and the model are written only when ai.isActive() is true, each prefixed by a comma
     * after the active flag. The configuration object itself is dereferenced unconditionally.
     */
    private String setupAIJson(IcCubeServerRequestContext requestContext, boolean skip) {
        if (skip) {
            return "{}";
        }
        final StringBuilder sb = new StringBuilder();

        sb.append("{");

        final IcCubeAIConfiguration ai = requestContext.getAIConfiguration();

        sb.append(key("active")).append(":").append(ai.isActive());

        if (ai.isActive()) {
            sb.append(",").append(key("requestTimeoutS")).append(":").append(ai.getRequestTimeoutS());
            sb.append(",").append(key("systemPrompt")).append(":").append(str(ai.getSystemPrompt()));
            sb.append(",").append(key("initialPrompt")).append(":").append(str(ai.getInitialPrompt()));
            sb.append(",").append(key("initialPromptPage0")).append(":").append(str(ai.getInitialPromptPage0()));
            sb.append(",").append(key("model")).append(":").append(str(ai.getModel()));
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Builds the repository context from the server request context and the client version, with
     * null as the third argument. setupGizmoEditorInfoJson creates one of these per editor type.
     */
    @Override
    protected IOlapDocsRequestContext createRepositoryContext(GviQueryContext queryContext) {
        final IcCubeServerRequestContext serverRequestContext = queryContext.getIcCubeServerRequestContext();

        return new OlapReportRepositoryRequestContext(serverRequestContext, version, null);
    }

    /**
     * The repository comes from the application context, resolved for this query's runtime
     * context.
     */
    @Override
    protected OlapDocsRepository getDocsRepository(GviQueryContext queryContext) {
        final IcCubeServerRequestContext serverRequestContext = queryContext.getIcCubeServerRequestContext();

        return serverRequestContext.getApplicationContext().getDocsRepository(queryContext.asRuntimeContext());
    }

    /**
     * Each fragment is appended verbatim, so every argument must already be valid JSON. A null
     * String argument is appended by StringBuilder as the text null, which is how schemasInfo and
     * cubesInfo become JSON null when they were not computed. The schemaInfo key, in contrast, is
     * left out entirely when its fragment is null.
     */
    private String setupMetaInfoJson(String aiJson, String consoleJson, String appsJson, String envJson, String localesJson, String versionInfoJson, String featuresJson, String appPermsJson, String editorInfoJson, String appEditorInfoJson, String gadgetEditorInfoJson, String queryEditorInfoJson, String userInfoJson, String paperSizesJson, String paperRatiosJson, String schemasInfoJson, String cubesInfoJson, @Nullable String schemaInfoJson) {
        final StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append(key("aiInfo")).append(":").append(aiJson).append(",");
        sb.append(key("consoleInfo")).append(":").append(consoleJson).append(",");
        sb.append(key("appsInfo")).append(":").append(appsJson).append(",");
        sb.append(key("envInfo")).append(":").append(envJson).append(",");
        sb.append(key("localesInfo")).append(":").append(localesJson).append(",");
        sb.append(key("versionInfo")).append(":").append(versionInfoJson).append(",");
        sb.append(key("features")).append(":").append(featuresJson).append(",");
        sb.append(key("appPerms")).append(":").append(appPermsJson).append(",");
        sb.append(key("editorInfo")).append(":").append(editorInfoJson).append(",");
        sb.append(key("appEditorInfo")).append(":").append(appEditorInfoJson).append(",");
        sb.append(key("gadgetEditorInfo")).append(":").append(gadgetEditorInfoJson).append(",");
        sb.append(key("queryEditorInfo")).append(":").append(queryEditorInfoJson).append(",");
        sb.append(key("userInfo")).append(":").append(userInfoJson).append(",");
        sb.append(key("paperSizes")).append(":").append(paperSizesJson).append(",");
        sb.append(key("paperRatios")).append(":").append(paperRatiosJson).append(",");
        sb.append(key("schemasInfo")).append(":").append(schemasInfoJson).append(",");
        // cubesInfo is the last fixed entry and has no trailing comma; the optional schemaInfo
        // entry brings its own leading comma.
        sb.append(key("cubesInfo")).append(":").append(cubesInfoJson);

        if (schemaInfoJson != null) {
            sb.append(",");
            sb.append(key("schemaInfo")).append(":").append(schemaInfoJson);
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Reports the server's own version from IcCubeServerVersion, not the client version held in
     * the version field. A server version with major 8, minor 2 and patch 1 yields
     * "major":8,"minor":2,"patch":1 next to its asString() form under "raw".
     */
    private String setupVersionJson(boolean skip) {
        if (skip) {
            return "{}";
        }
        final CdVersion version = IcCubeServerVersion.get();
        final StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append(key("raw")).append(":").append(str(version.asString())).append(",");
        sb.append(key("major")).append(":").append(version.major()).append(",");
        sb.append(key("minor")).append(":").append(version.minor()).append(",");
        sb.append(key("patch")).append(":").append(version.patch());
        sb.append("}");

        return sb.toString();
    }

    /**
     * Optional keys are each written with a trailing comma and are followed by fixed keys. The
     * last fixed key, printWithMultiPartFormData, has no trailing comma, and the optional
     * printTimeout brings its own leading comma. This keeps the object well-formed whichever
     * optional flags appear.
     */
    private String setupFeaturesJson(IcCubeServerRequestContext requestContext, boolean skip) {
        if (skip) {
            return "{}";
        }
        final IcCubeServerApplicationContext appContext = requestContext.getApplicationContext();
        final IcCubeServerConfiguration conf = appContext.getConfiguration();
        final OlapReportingComponentConfiguration reporting = conf.getReportingConfiguration();
        // With no reporting configuration, configurationType stays null and its key is left out.
        final OlapReportConfigFileType configurationType = reporting != null ? reporting.getConfigurationType() : null;
        final IOlapAuthenticationService authentication = appContext.getAuthenticationService();
        final String logoutRedirectUrl = authentication.getLogoutRedirectUrl();
        final IcCubePrintService printService = requestContext.getPrintService();
        // A null print service or configuration leaves printTimeout null, so no timeout is sent.
        final IcCubePrintComponentConfiguration printConfiguration = printService != null ? printService.getConfiguration() : null;
        final Integer printTimeout = printConfiguration != null ? printConfiguration.getTimeout() : null;
        final IcCubeServerProperties props = requestContext.getServerProperties();
        final boolean reportPivotTableColWidthAuto = props.getReportPivotTableColWidthAuto();
        final boolean reportPivotTableTopHeaderWrap = props.getReportPivotTableTopHeaderWrap();
        final StringBuilder sb = new StringBuilder();

        sb.append("{");

        // sessionLess appears only when true; clients must treat its absence as false.
        if (requestContext.isSessionLess()) {
            sb.append(key("sessionLess")).append(":").append(true).append(",");
        }

        if (configurationType != null) {
            sb.append(key("configurationType")).append(":").append(str(configurationType.name())).append(",");
        }

        if (CdStringUtils.isNotNullAndNotBlank(logoutRedirectUrl)) {
            sb.append(key("logoutRedirectUrl")).append(":").append(str(logoutRedirectUrl)).append(",");
        }

        // These capability flags are constant true and are written for every non-skipped request.
        sb.append(key("withValidateMember")).append(":").append(true).append(",");
        sb.append(key("withGizmos")).append(":").append(true).append(",");
        sb.append(key("withGadgets")).append(":").append(true).append(",");

        // withParseMdx is the one capability flag taken from server properties, and it appears
        // only when isMdxParseMeta() is true.
        if (props.isMdxParseMeta()) {
            sb.append(key("withParseMdx")).append(":").append(true).append(",");
        }

        sb.append(key("pivotTableColWidthAuto")).append(":").append(reportPivotTableColWidthAuto).append(",");
        sb.append(key("reportPivotTableTopHeaderWrap")).append(":").append(reportPivotTableTopHeaderWrap).append(",");
        // These four entries are constant markers sent as JSON strings, not booleans or numbers,
        // so client code compares them as text.
        sb.append(key("neutralElement")).append(":").append(str("1")).append(",");
        sb.append(key("moveReport")).append(":").append(str("1")).append(",");
        sb.append(key("reportNames")).append(":").append(str("listReportNamesX")).append(",");
        sb.append(key("reportPaths")).append(":").append(str("array")).append(",");

        // The row, column, cell and materialized-tuple limits are read from the session's MDX
        // executors, each queried with a null argument, and are sent as plain integers.
        final OlapEngineSessionContext session = requestContext.getOlapEngineRequestContext().getSessionContext();
        final OlapMdxExecutors executors = session.getMdxExecutors();
        final int tidyMaterializedAxisTupleCount = executors.getTidyMaterializedAxisTupleCountMax(null);
        final int tidyRowCount = executors.getTidyRowCountMax(null);
        final int tidyColumnCount = executors.getTidyColumnCountMax(null);
        final int tidyCellCount = executors.getTidyCellCountMax(null);

        sb.append(key("tidyMaterializedAxisTupleCount")).append(":").append(tidyMaterializedAxisTupleCount).append(",");
        sb.append(key("tidyRowCount")).append(":").append(tidyRowCount).append(",");
        sb.append(key("tidyColumnCount")).append(":").append(tidyColumnCount).append(",");
        sb.append(key("tidyCellCount")).append(":").append(tidyCellCount).append(",");
        sb.append(key("maxFormContentSize")).append(":").append(appContext.getHttpMaxFormContentSize()).append(",");

        sb.append(key("printWithMultiPartFormData")).append(":").append(true);
        if (printTimeout != null) {
            sb.append(",").append(key("printTimeout")).append(":").append(printTimeout);
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Produces "meta" from the powered-by text and "printServer", which is false when there is no
     * print service or it reports that printing on the server is unavailable. It then adds an
     * "editor" object listing the dashboard features the current role is denied.
     */
    private String setupAppPermsJson(GviQueryContext queryContext, boolean skip) {
        if (skip) {
            return "{}";
        }
        final IcCubeServerRequestContext requestContext = queryContext.getIcCubeServerRequestContext();
        final IcCubePrintService service = requestContext.getPrintService();
        final boolean printService = service != null && service.isPrintOnServerAvailable();
        final String poweredBy = requestContext.getPoweredBy();
        final StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append(key("meta")).append(":").append(str(poweredBy));
        sb.append(",").append(key("printServer")).append(":").append(printService);

        final OlapRolePermissions perms = requestContext.getCurrentPermissions();
        final OlapRoleFlatDashboardsProfile dashboards = perms.getDashboardsPermissions();
        // The denied features are copied into a list so they can be walked by index and separated
        // with commas.
        final List<OlapDashboardsFeature> features = new ArrayList<>(dashboards.getDeniedFeatures());

        // With two denied features the output is "editor":{"deniedFeatures":[...]} holding both
        // enum names as strings. With none, the array is empty.
        sb.append(",").append(key("editor")).append(":{").append(key("deniedFeatures")).append(":[");
        for (int ff=0; ff < features.size(); ff++) {
            final OlapDashboardsFeature feature = features.get(ff);

            if (ff > 0) {
                sb.append(",");
            }
            sb.append(str(feature.name()));
        }
        sb.append("]}");

        sb.append("}");

        return sb.toString();
    }

    /**
     * Writes "name":{"name":caption,"path":path} only when path is non-null, preceded by a comma
     * if an earlier entry was written. Returns whether the next entry needs a comma. Trace: the
     * first call with a path writes no comma and returns true; a later call with a null path
     * writes nothing and returns true unchanged.
     */
    private boolean addDirInfo(StringBuilder sb, boolean addComma, String name, String caption, @Nullable String path) {
        if (path != null) {
            if (addComma) {
                sb.append(",");
            }
            sb.append(key(name)).append(":")
                .append("{")
                .append(key("name")).append(":").append(str(caption))
                .append(",")
                .append(key("path")).append(":").append(str(path))
                .append("}");
            return true;
        }
        return addComma;
    }

    /**
     * Lists the folders an editor of the given entity type can browse. "shared" uses the shared
     * root's path taken relative to the gizmo root and converted to a logical path. "myDrive" uses
     * a fixed path. "users" is added only for document administrators.
     */
    private String setupGizmoEditorInfoJson(GviQueryContext queryContext, OlapDocsGizmoEntityType type, boolean skip) {
        if (skip) {
            return "{}";
        }
        final OlapEngineRequestContext requestContext = queryContext.getOlapEngineRequestContext();
        final OlapBabylonService babylonService = requestContext.getBabylonService();
        final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
        final OlapDocsRepository repository = getDocsRepository(queryContext);
        final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
        final StringBuilder sb = new StringBuilder();

        sb.append("{");

        // Any OlapDocsErrorException inside the try is logged, and the object is still closed
        // below. The result then holds only the entries written before the failure, and can be
        // just "{}".
        try {
            boolean addComma = false;
            final Node root = gizmos.gizmosRoot(repositoryContext);
            final Node node = gizmos.gizmosRootShared(repositoryContext);
            // Making the path relative to the gizmo root keeps the repository's physical location
            // out of what is sent.
            final OlapPath path = node.getPath().relativeTo(root.getPath());
            final String sPath = repository.toLogicalSimplePath(repositoryContext, false, path.toSimplePath());

            addComma = addDirInfo(sb, addComma, "shared", babylonService.translate("docsShared"), sPath);

            // The path here is a non-null constant, so myDrive is written whenever the try block
            // reaches this call.
            addComma = addDirInfo(sb, addComma, "myDrive", babylonService.translate("docsMyDrive"), "myDrive:");

            // The users folder is resolved the same way as the shared folder, but only for
            // document administrators.
            if (repositoryContext.isDocAdministrator()) {
                final Node gizmosRoot = gizmos.gizmosRoot(repositoryContext);
                final Node usersNode = gizmos.gizmosRootUsers(repositoryContext);
                final OlapPath usersPath = usersNode.getPath().relativeTo(gizmosRoot.getPath());
                final String usersSPath = repository.toLogicalSimplePath(repositoryContext, false, usersPath.toSimplePath());

                addComma = addDirInfo(sb, addComma, "users", babylonService.translate("docsUsers"), usersSPath);
            }
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.GVI_REQUEST_META.error("[GVI] could not retrieve " + type + " editor folders", ex);
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Describes the current user: revision and photo URL, optional tenant, name, role, auth type,
     * locale with its number separators, and a set of permission strings. Each entry after the
     * first starts with a comma, and the fixed first entry "revision" guarantees there is always
     * something before those commas.
     */
    private String setupUserJson(GviQueryContext queryContext, boolean skip) {
        if (skip) {
            return "{}";
        }
        final OlapEngineRequestContext engineReqContext = queryContext.getOlapEngineRequestContext();
        final StringBuilder sb = new StringBuilder();

        sb.append("{");

        final IcCubeGviServerRequestContext requestContext = queryContext.getIcCubeServerRequestContext();
        final IcCubeServerSessionContext sessionContext = requestContext.getSessionContext();
        final IcCubeServerApplicationContext applicationContext = sessionContext.getApplicationContext();
        // The same revision value is sent as-is and built into the photo URL for the user name.
        final String revision = getUserRevision(applicationContext);

        sb.append(key("revision")).append(":").append(str(revision));

        final UxUrl userPhoto = UxUserPhotoQueryMeta.UserPhoto.createQueryUrl(engineReqContext.getUserName(), revision);

        sb.append(",").append(key("photo")).append(":").append(str(userPhoto.toUrl()));

        final OlapTenant userTenant = engineReqContext.getUserTenant();

        // tenant is written only when the user has one.
        if (userTenant != null) {
            sb.append(",").append(key("tenant")).append(":").append(str(userTenant.getName()));
        }
        sb.append(",").append(key("name")).append(":").append(str(engineReqContext.getUserName()));
        sb.append(",").append(key("role")).append(":").append(str(engineReqContext.getUserRoleName()));

        final String authType = engineReqContext.getUser().getAuthType();

        sb.append(",").append(key("authType")).append(":").append(str(authType));

        final Locale locale = engineReqContext.getSessionContext().getUserLocale();

        sb.append(",").append(key("locale")).append(":").append(str(locale.toString()));

        // The separators come from the context's numeric formatting locale for the user locale,
        // not directly from the user locale itself.
        final Separators separators = Separators.getSeparators(engineReqContext, locale);

        sb.append(",").append(key("decimalSeparator")).append(":").append(str(separators.decimalSeparator));
        sb.append(",").append(key("thousandSeparator")).append(":").append(str(separators.thousandSeparator));

        // perms

        final OlapRoleApplicationPermissions perms = engineReqContext.getApplicationPermissions();
        final String dashboard = perms.getDashboardJavascriptInfo();

        sb.append(",").append(key("perms")).append(":").append(str(dashboard));

        // adminPerms is written, with the fixed value "editor", only for administrators or
        // document administrators.
        if (requestContext.isAdministrator() || requestContext.isDocAdministrator()) {
            sb.append(",").append(key("adminPerms")).append(":").append(str("editor"));
        }

        final String dashboardNote = perms.getDashboardNoteJavascriptInfo();

        sb.append(",").append(key("notePerms")).append(":").append(str(dashboardNote));

        final String dashboardSnapshot = perms.getDashboardSnapshotJavascriptInfo();

        sb.append(",").append(key("snapshotPerms")).append(":").append(str(dashboardSnapshot));

        final String pageComponents = perms.getDashboardPageComponentsJavascriptInfo();

        sb.append(",").append(key("pageComponents")).append(":").append(str(pageComponents));

        final String application = perms.getDashboardApplicationJavascriptInfo();

        sb.append(",").append(key("applicationPerms")).append(":").append(str(application));

        final String themes = perms.getDashboardThemesJavascriptInfo();

        sb.append(",").append(key("themePerms")).append(":").append(str(themes));

        final String widgetTemplates = perms.getDashboardWidgetTemplatesJavascriptInfo();

        sb.append(",").append(key("widgetTemplatesPerms")).append(":").append(str(widgetTemplates));

        final String localizations = perms.getDashboardLocalizationsJavascriptInfo();

        sb.append(",").append(key("localizationsPerms")).append(":").append(str(localizations));

        final String dataSources = perms.getDashboardDataSourcesJavascriptInfo();

        sb.append(",").append(key("dataSourcesPerms")).append(":").append(str(dataSources));

        sb.append(",").append(key("discussionsPerms")).append(":{");

        // discussions() returns null when discussions are not licensed, and that null is passed to
        // str unchanged as the mode.
        final String mode = discussions(queryContext);

        sb.append(key("mode")).append(":").append(str(mode));

        sb.append("}");

        final String gadget = perms.getGadgetJavascriptInfo();
        sb.append(",").append(key("gadgetPerms")).append(":").append(str(gadget));

        // mdxConsolePerms is written, as "writer", only when the role has the MDX IDE enabled.
        if (perms.isMdxIdeEnabled()) {
            sb.append(",").append(key("mdxConsolePerms")).append(":").append(str("writer"));
        }

        sb.append("}");

        return sb.toString();
    }

    /**
     * Delegates to the application context; the value is shared by the revision field and the
     * photo URL.
     */
    private String getUserRevision(IcCubeServerApplicationContext applicationContext) {
        return applicationContext.getUserRevision();
    }

    /**
     * Returns null without reading permissions when the discussions feature is not licensed.
     * Otherwise it returns the role's discussion permission string.
     */
    private String discussions(GviQueryContext queryContext) {
        final boolean licensed = queryContext.isDiscussionsLicensed();
        if (!licensed) {
            return null;
        }
        final OlapEngineRequestContext engineReqContext = queryContext.getOlapEngineRequestContext();
        final OlapRoleApplicationPermissions perms = engineReqContext.getApplicationPermissions();
        return perms.getDashboardDiscussionJavascriptInfo();
    }

    /**
     * A missing print configuration or missing paper sizes give "[]". Each paper is written with
     * its name as both id and name, dimensions and margins from the *Ex getters as bare numbers,
     * and units as a string.
     */
    private String setupPaperSizesJson(@Nullable IcCubePrintComponentConfiguration conf, boolean skip) {
        if (skip) {
            return "[]";
        }
        final List<IcCubePaperSize> papers;

        if (conf != null) {
            final IcCubePaperSizes paperSizes = conf.getPaperSizes();

            papers = paperSizes != null ? paperSizes.getPaperSizes() : Collections.emptyList();
        } else {
            papers = Collections.emptyList();
        }

        final StringBuilder sb = new StringBuilder();

        sb.append("[");
        // The comma goes before every entry but the first, so an empty list yields "[]".
        for (int ii = 0; ii < papers.size(); ii++) {
            final IcCubePaperSize paper = papers.get(ii);

            if (ii > 0) {
                sb.append(",");
            }
            sb.append("{")
                .append(key("id")).append(":").append(str(paper.getName()))
                .append(",")
                .append(key("name")).append(":").append(str(paper.getName()))
                .append(",")
                .append(key("width")).append(":").append(paper.getWidthEx())
                .append(",")
                .append(key("height")).append(":").append(paper.getHeightEx())
                .append(",")
                .append(key("marginTop")).append(":").append(paper.getMarginTopEx())
                .append(",")
                .append(key("marginBottom")).append(":").append(paper.getMarginBottomEx())
                .append(",")
                .append(key("marginLeft")).append(":").append(paper.getMarginLeftEx())
                .append(",")
                .append(key("marginRight")).append(":").append(paper.getMarginRightEx())
                .append(",")
                .append(key("units")).append(":").append(str(paper.getUnit()))
                .append("}");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Mirrors setupPaperSizesJson for the ratio list: missing configuration or sizes give "[]",
     * and each ratio becomes a name string plus a bare numeric ratio.
     */
    private String setupPaperRatiosJson(@Nullable IcCubePrintComponentConfiguration conf, boolean skip) {
        if (skip) {
            return "[]";
        }
        final List<IcCubePaperRatio> ratios;

        if (conf != null) {
            final IcCubePaperSizes papers = conf.getPaperSizes();

            ratios = papers != null ? papers.getRatios() : new ArrayList<>();
        } else {
            ratios = new ArrayList<>();
        }

        final StringBuilder sb = new StringBuilder();

        sb.append("[");
        for (int ii = 0; ii < ratios.size(); ii++) {
            final IcCubePaperRatio ratio = ratios.get(ii);

            if (ii > 0) {
                sb.append(",");
            }
            sb.append("{");
            sb.append(key("name")).append(":").append(str(ratio.getName())).append(",");
            sb.append(key("ratio")).append(":").append(ratio.getRatio());
            sb.append("}");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Writes one entry per schema with the schema name used for both uniqueName and name. An empty
     * list yields "[]".
     */
    private String setupSchemasJson(List<OlapSchemaInfo> allSchemas) {
        final StringBuilder sb = new StringBuilder();

        sb.append("[");

        boolean needComma = false;

        for (OlapSchemaInfo schema: allSchemas) {
            if (needComma) {
                sb.append(",");
            }
            sb.append("{");
            sb.append(key("uniqueName")).append(":").append(str(schema.getName())).append(",");
            sb.append(key("name")).append(":").append(str(schema.getName()));
            sb.append("}");
            needComma = true;
        }
        sb.append("]");
        
        return sb.toString();
    }

    /**
     * Writes one object per schema holding its name and a nested cube array. The nested array is
     * written by the overload into the same builder.
     */
    private String setupCubesJson(List<OlapSchemaInfo> allSchemas) {
        final StringBuilder sb = new StringBuilder();

        sb.append("[");

        boolean needComma = false;

        for (OlapSchemaInfo schema: allSchemas) {
            if (needComma) {
                sb.append(",");
            }
            sb.append("{");
            sb.append(key("schema")).append(":").append(str(schema.getName())).append(",");
            sb.append(key("cubes")).append(":");
            setupCubesJson(sb, schema.getCubes());
            sb.append("}");
            needComma = true;
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Writes the cube array for one schema directly into the caller's builder. Each cube's name
     * fills both uniqueName and name, and its caption is sent separately.
     */
    private void setupCubesJson(StringBuilder sb, List<OlapCubeInfo> cubes) {
        sb.append("[");

        for (int idx=0; idx < cubes.size(); idx++) {
            final OlapCubeInfo cube = cubes.get(idx);

            if (idx > 0) {
                sb.append(",");
            }
            sb.append("{");
            sb.append(key("uniqueName")).append(":").append(str(cube.getName())).append(",");
            sb.append(key("name")).append(":").append(str(cube.getName())).append(",");
            sb.append(key("caption")).append(":").append(str(cube.getCaption()));
            sb.append("}");
        }
        sb.append("]");
    }
    
    /**
     * Shared lookup for the isApp*Enabled checks below.
     */
    private OlapRoleApplicationPermissions getApplicationPermissions(GviQueryContext queryContext) {
        final OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();

        return engineRequestContext.getApplicationPermissions();
    }
    
    /**
     * The admin application counts as enabled when any one of monitoring, alerts or report
     * document management is allowed.
     */
    private boolean isAppAdminEnabled(GviQueryContext queryContext) {
        final OlapRoleApplicationPermissions perms = getApplicationPermissions(queryContext);

        return perms.isMonitoringEnabled() || perms.isAlertEnabled() || perms.isReportDocManagementEnabled();
    }

    private boolean isAppBuilderEnabled(GviQueryContext queryContext) {
        final OlapRoleApplicationPermissions perms = getApplicationPermissions(queryContext);

        return perms.isBuilderEnabled();
    }

    private boolean isAppMdxIdeEnabled(GviQueryContext queryContext) {
        final OlapRoleApplicationPermissions perms = getApplicationPermissions(queryContext);

        return perms.isMdxIdeEnabled();
    }

    private boolean isAppReportingEnabled(GviQueryContext queryContext) {
        final OlapRoleApplicationPermissions perms = getApplicationPermissions(queryContext);

        return perms.isReportingEnabled();
    }

    /**
     * Writes one application entry; "enabled" is a bare boolean and the URL comes from the app's
     * UxUrl.
     */
    private void setupAppJson(StringBuilder sb, UxApp app) {
        sb.append("{");
        sb.append(key("id")).append(":").append(str(app.id)).append(",");
        sb.append(key("caption")).append(":").append(str(app.caption)).append(",");
        sb.append(key("url")).append(":").append(str(app.url.toUrl())).append(",");
        sb.append(key("enabled")).append(":").append(app.enabled);
        sb.append("}");
    }
    
    /**
     * The console URL gets a trailing slash appended to the constant application URL.
     */
    private String setupConsoleJson(GviQueryContext queryContext, boolean skip) {
        if (skip) {
            return "{}";
        }
        final StringBuilder sb = new StringBuilder();
        final String consoleURL = UxUrlConstants.APP_URL_CONSOLE.toUrl() + "/";

        sb.append("{");
        sb.append(key("url")).append(":").append(str(consoleURL));
        sb.append("}");

        return sb.toString();
    }
    
    /**
     * Entries follow a fixed order: admin, builder, MDX console, at most one reporting entry, then
     * help, which is always enabled. Each separator is written before its entry, so nothing
     * dangles. Captions are translated for the request locale through a UxBabylonService built for
     * the REST API.
     */
    private String setupAppsJson(GviQueryContext queryContext, boolean skip) {
        if (skip) {
            return "[]";
        }
        final Locale locale = queryContext.getOlapEngineRequestContext().getLocale();
        final UxBabylonService babylon = new UxBabylonService(UxApi.REST, locale);
        final StringBuilder sb = new StringBuilder();

        sb.append("[");
        setupAppJson(sb, new UxApp("admin", babylon.translate("appAdmin"), UxUrlConstants.APP_URL_ADMIN, isAppAdminEnabled(queryContext)));
        sb.append(",");
        setupAppJson(sb, new UxApp("builder", babylon.translate("appBuilder"), UxUrlConstants.APP_URL_BUILDER, isAppBuilderEnabled(queryContext)));
        sb.append(",");
        setupAppJson(sb, new UxApp("mdxConsole", babylon.translate("appMdxConsole"), UxUrlConstants.APP_URL_MDX, isAppMdxIdeEnabled(queryContext)));
        // Choosing the reporting entry: with both reporting flags on, or only MF, a "dashboards"
        // entry is added. With only VIZ on, a "reporting" entry is added. With neither, nothing is
        // added and the array holds four entries.
        if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE && OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE) {
            sb.append(",");
            setupAppJson(sb, new UxApp("dashboards", babylon.translate("appDashboards"), UxUrlConstants.APP_URL_DASHBOARDS, isAppReportingEnabled(queryContext)));
        } else if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE) {
            sb.append(",");
            setupAppJson(sb, new UxApp("reporting", babylon.translate("appReporting"), UxUrlConstants.APP_URL_REPORTING, isAppReportingEnabled(queryContext)));
        } else if (OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE) {
            sb.append(",");
            setupAppJson(sb, new UxApp("dashboards", babylon.translate("appDashboards"), UxUrlConstants.APP_URL_DASHBOARDS, isAppReportingEnabled(queryContext)));
        }
        sb.append(",");
        setupAppJson(sb, new UxApp("help", babylon.translate("appHelp"), UxUrlConstants.APP_URL_HELP, true));
        sb.append("]");

        return sb.toString();
    }
    
    /**
     * Writes the configured environment name and colour. The tenant entry sits between them and
     * appears only when the server is multi-tenant and the user has a tenant.
     */
    private String setupEnvJson(GviQueryContext queryContext, boolean skip) {
        if (skip) {
            return "{}";
        }
        final IcCubeGviServerRequestContext requestContext = queryContext.getIcCubeServerRequestContext();
        final IcCubeServerApplicationContext applicationContext = requestContext.getApplicationContext();
        final IcCubeServerConfiguration configuration = applicationContext.getConfiguration();
        final String envName = configuration.getEnvironmentName();
        final String envColor = configuration.getEnvironmentColor();
        final String tenantName;

        if (queryContext.isWithMultiTenant()) {
            final OlapTenant tenant = queryContext.getUserTenant();

            if (tenant != null) {
                tenantName = tenant.getName();
            } else {
                tenantName = null;
            }
        } else {
            tenantName = null;
        }

        final StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append(key("name")).append(":").append(str(envName)).append(",");
        if (tenantName != null) {
            sb.append(key("tenant")).append(":").append(str(tenantName)).append(",");
        }
        sb.append(key("color")).append(":").append(str(envColor));
        sb.append("}");

        return sb.toString();
    }

    /**
     * Lists every locale the JVM offers, skipping any whose toString() is null or blank. Each
     * entry gets a caption in its own language and the number separators from getSeparators. The
     * list is sorted by caption before it is serialized.
     */
    private String setupLocalesJson(GviQueryContext queryContext, boolean skip) {
        if (skip) {
            return "[]";
        }
        final Locale[] locales = Locale.getAvailableLocales();
        final OlapEngineRequestContext requestContext = queryContext.getOlapEngineRequestContext();
        final OlapBabylonService babylonService = requestContext.getBabylonService();
        final List<CdPair<String, LocaleInfo>> infos = new ArrayList<>();

        for (Locale locale: locales) {
            final String localeInternalName = locale.toString();

            if (CdStringUtils.isNullOrBlank(localeInternalName)) {
                continue;
            }
            final String caption = locale.getDisplayName(locale);
            // getSeparators runs once per available locale, so this loop also queries the
            // context's numeric formatting locale once per entry.
            final Separators separators = Separators.getSeparators(requestContext, locale);

            infos.add(new CdPair<>(localeInternalName, new LocaleInfo(localeInternalName, caption, separators.decimalSeparator, separators.thousandSeparator)));
        }
        // List.sort is stable, so locales with equal captions keep the order
        // Locale.getAvailableLocales() returned them in.
        infos.sort(Comparator.comparing(o -> o.snd.caption));
        final StringBuilder sb = new StringBuilder();

        sb.append("[");
        for (int ii = 0; ii < infos.size(); ii++) {
            final CdPair<String, LocaleInfo> locale = infos.get(ii);

            if (ii > 0) {
                sb.append(",");
            }
            sb.append("{");
            sb.append(key("locale")).append(":").append(str(locale.fst)).append(",");
            sb.append(key("caption")).append(":").append(str(locale.snd.caption)).append(",");
            sb.append(key("decimalSeparator")).append(":").append(str(locale.snd.decimalSeparator)).append(",");
            sb.append(key("thousandSeparator")).append(":").append(str(locale.snd.thousandSeparator));
            sb.append("}");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Loads the named schema in READ lock mode and fills a SchemaInfoJson. It adds one cube entry
     * per loaded cube, data sources for clients before 8.0.0, and set declarations visible under
     * the schema permission. An OlapMissingSchemaException from any of these lookups is turned
     * into GviSchemaNotFoundException for the same schema name.
     */
    private SchemaInfoJson setupSchemaJson(OlapEngineRequestContext olapEngineRequestContext) throws GviSchemaNotFoundException {
        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving schema meta-info");
        }

        try {
            final OlapSchema schema = getExistingLoadedSchema(olapEngineRequestContext, IcCubeSchemaAccessLockMode.READ);
            final IOlapSchemaPermission schemaPermission = olapEngineRequestContext.getSchemaPermissions(schema);
            final OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle = schema.getDefinitionFactory().getHierarchyUniqueNameStyle();

            final String measuresName;
            final String measuresCaption;

            // From 8.0.0 on, the name is fixed to "Measures" and the caption comes from
            // getCaptionEx, with "Measures" as its third argument. Before 8.0.0, a localized
            // caption such as "Mesures" becomes both name and caption, and a blank or null caption
            // falls back to "Measures" for both.
            if (isFixingNameCaption()) {
                measuresName = "Measures";
                measuresCaption = schema.getLocalization().getCaptionEx(olapEngineRequestContext.getLocale(), "[Measures]", measuresName);
            } else {
                final String localizedMeasuresName = schema.getLocalization().getCaption(olapEngineRequestContext.getLocale(), "[Measures]");

                measuresName = !CdStringUtils.isNullOrBlank(localizedMeasuresName) ? localizedMeasuresName : "Measures";
                measuresCaption = measuresName;
            }
            final Date schemaLastRefreshTimestamp = schema.getNullableLastRefreshTime();
            final Date schemaLastDataUpdateTimestamp = schema.getNullableLastDataUpdatedTime();
            final SchemaInfoJson json = new SchemaInfoJson(getSchema(), schemaLastRefreshTimestamp, schemaLastDataUpdateTimestamp, hierarchyUniqueNameStyle, measuresName, measuresCaption);

            if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
                OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube(s)");
            }
            // A null cube collection leaves json.cubes empty, and the schema is still described.
            final Collection<OlapCube> cubes = getLoadedCubes(olapEngineRequestContext, IcCubeSchemaAccessLockMode.READ);

            if (cubes != null) {
                for (OlapCube cube: cubes) {
                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] meta-info");
                    }
                    final IOlapCubePermission cPerms = schemaPermission.getCubePermissions(cube);
                    final IOlapDimensionsPermission dPerms = schemaPermission.getDimensionsPermissions(cube);
                    final OlapNameContext namingContext = dPerms.getNamingContext(olapEngineRequestContext.getNameContext());
                    // This builder collects the cube's dimension array. It is passed to setupCube,
                    // which embeds it as the "dimensions" value.
                    final StringBuilder sb = new StringBuilder("[");

                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] dimensions");
                    }

                    final List<OlapDimensionMeta> dimensions = cube.getDimensionsMeta(olapEngineRequestContext.getLocale(), cPerms, dPerms);

                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] hierarchies");
                    }
                    // Hierarchy captions are counted over every dimension returned for the cube,
                    // including those the loop below leaves out.
                    final Set<String> uniqueHierarchies = setupUniqueHierarchies(dPerms, olapEngineRequestContext.getLocale(), namingContext, dimensions);
                    boolean first = true;

                    for (int ii=0; ii < dimensions.size(); ii++) {
                        final OlapDimensionMeta dimension = dimensions.get(ii);
                        // A dimension is written if it is mapped to at least one measure group, or
                        // if it is visible. Visible means it is not fact-indexing, or it is
                        // fact-indexing but marked always visible for reporting. So only an
                        // unmapped, fact-indexing dimension that is not always visible is left
                        // out.
                        final boolean mapped = !dimension.measureGroupNames.isEmpty();
                        final boolean isVisible = !dimension.dimension.isFactIndexing() || dimension.dimension.isAlwaysVisibleReporting();

                        if (mapped || isVisible) {
                            // first rather than the index decides the comma, because skipped
                            // dimensions would otherwise leave a leading or doubled comma.
                            if (!first) {
                                sb.append(",");
                            }
                            if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
                                OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] dimension [" + dimension.dimension.getNameX() + "]");
                            }
                            setupDimension(olapEngineRequestContext, olapEngineRequestContext.getLocale(), namingContext, sb, schema, cube, dPerms, uniqueHierarchies, dimension);
                            first = false;
                        }
                    }
                    sb.append("]");

                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] measures");
                    }
                    // Both measures and calculated members pass through the dimensions
                    // permission's member filter. Calculated members that are not measures are
                    // dropped later in setupCube.
                    final List<OlapMeasureMember> measures = cube.getMeasuresDimension().getMeasureMembers(dPerms.getMemberFilter());

                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] calculated members");
                    }
                    final List<OlapMember> calcMembers = getCubeCalcMembers(olapEngineRequestContext, cube, dPerms.getMemberFilter());

                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] measures & calc.measures completed");
                    }
                    setupCube(olapEngineRequestContext.getLocale(), namingContext, json, cube, sb, measures, calcMembers);
                }
            }
            // Data sources are loaded only for clients before 8.0.0. For newer clients the list
            // stays null and "dataSources" is written as an empty array.
            final List<OlapBuilderBaseDataSource<?>> dataSources = !isReportingMF() ? getLoadedDataSources(olapEngineRequestContext, IcCubeSchemaAccessLockMode.READ) : null;

            if (dataSources != null) {
                for (OlapBuilderBaseDataSource<?> dataSource: dataSources) {
                    final String name = dataSource.getName();
                    final OlapReportDataSourceMeta meta = dataSource.getReportDataSourceMeta();
                    final GviJsonWriter writer = new GviJsonWriter();

                    // Each data source becomes an object holding its name and report meta, written
                    // by GviJsonWriter.
                    writer.write("{").write("name", name).write(",").write("meta", meta).write("}");
                    json.dataSources.add(writer.asString());
                }
            }
            // Sets come from the schema filtered by schemaPermission. Each is written with name,
            // caption and cube name, and with a display folder and description only when present.
            final List<OlapSetDeclaration> sets = schema.getSetDeclarations(schemaPermission);

            if (sets != null) {
                for (OlapSetDeclaration set: sets) {
                    final String setName = set.getSetName();
                    final String setCaption = set.getSetCaption(olapEngineRequestContext.getLocale(), schema);
                    final String cubeName = set.getCubeName();
                    final String displayFolder = set.getDisplayFolder();
                    final String setDescription = set.getSetDescription(olapEngineRequestContext.getLocale(), schema);
                    final OlapSetInfoEx info = schema.getSetInfoEx(olapEngineRequestContext.getNameContext(), schemaPermission, set);
                    final GviJsonWriter writer = new GviJsonWriter();

                    writer.write("{");
                    writer.write("name", setName);
                    writer.write(",").write("caption", setCaption);
                    writer.write(",").write("cubeName", cubeName);

                    if (displayFolder != null) {
                        writer.write(",").write("displayFolder", displayFolder);
                    }

                    if (CdStringUtils.isNotNullAndNotBlank(setDescription)) {
                        writer.write(",").write("description", setDescription);
                    }

                    // info may be null, in which case no size or dimensionality is written. An
                    // empty dimensionality list is skipped like a null one.
                    if (info != null) {
                        if (info.estimatedSize != null) {
                            writer.write(",").write("estimatedSize", info.estimatedSize.longValue());
                        }

                        if (info.dimensionality != null && !info.dimensionality.isEmpty()) {
                            // The dimensionality array lists unique names as strings in the order
                            // OlapSetInfoEx holds them.
                            writer.write(",").writeKey("dimensionality").write(":").write("[");

                            for (int dd=0; dd < info.dimensionality.size(); dd++) {
                                if (dd > 0) {
                                    writer.write(",");
                                }
                                final String uniqueName = info.dimensionality.get(dd);

                                writer.writeString(uniqueName);
                            }
                            writer.write("]");
                        }
                    }
                    writer.write("}");
                    json.sets.add(writer.asString());
                }
            }
            if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
                OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving schema meta-info completed");
            }
            return json;
        } catch (OlapMissingSchemaException ex) {
            throw new GviSchemaNotFoundException(ex.getSchemaName());
        }
    }

    /**
     * Counts how often each hierarchy caption appears across all permitted hierarchies of the
     * given dimensions and returns the captions seen exactly once. Example: two dimensions that
     * each have a hierarchy captioned "Year" give "Year" a count of 2, so it is left out, while a
     * single "Country" hierarchy is kept. setupHierarchy uses the result to set nameUnique.
     */
    private Set<String> setupUniqueHierarchies(IOlapDimensionsPermission dimensionsPermission, Locale locale, OlapNameContext namingContext, List<OlapDimensionMeta> dimensions) {
        final Map<String, Integer> captions = new HashMap<>();

        for (OlapDimensionMeta meta: dimensions) {
            final IOlapDimensionPermission permission = dimensionsPermission.getDimensionPermissions(meta.dimension);
            final List<OlapHierarchy> hierarchies = meta.dimension.getHierarchies(permission);

            for (OlapHierarchy hierarchy: hierarchies) {
                final String caption = hierarchy.getCaption(locale, namingContext);
                final Integer count = captions.get(caption);

                if (count == null) {
                    captions.put(caption, 1);
                } else {
                    captions.put(caption, count + 1);
                }
            }
        }
        final Set<String> uniques = new HashSet<>();

        for (Map.Entry<String, Integer> entry: captions.entrySet()) {
            if (entry.getValue() == 1) {
                uniques.add(entry.getKey());
            }
        }

        return uniques;
    }

    /**
     * Builds one cube object: caption, then the name used for both name and uniqueName, the
     * pre-built dimensions array, then a measures array holding plain measures followed by
     * calculated measures. The finished string is added to json.cubes.
     */
    private void setupCube(Locale locale, OlapNameContext nameContext, SchemaInfoJson json, OlapCube cube, StringBuilder dimensions, List<OlapMeasureMember> measures, List<OlapMember> calcMembers) {
        final StringBuilder sb = new StringBuilder();

        sb.append("{");

        sb.append(key("caption")).append(":").append(str(cube.getCaption(locale, nameContext))).append(",");
        sb.append(key("name")).append(":").append(str(cube.getName(nameContext))).append(",");
        sb.append(key("uniqueName")).append(":").append(str(cube.getName(nameContext))).append(",");
        sb.append(key("dimensions")).append(":");
        sb.append(dimensions.toString());
        sb.append(",");

        sb.append(key("measures")).append(":[");

        // needComma is shared by both loops, so the first calculated measure gets a comma only if
        // at least one plain measure was written.
        boolean needComma = false;

        for (int idx=0; idx < measures.size(); idx++) {
            if (needComma) {
                sb.append(",");
            }
            final OlapMeasureMember measure = measures.get(idx);

            setupMeasure(locale, nameContext, sb, measure);
            needComma = true;
        }


        for (int idx=0; idx < calcMembers.size(); idx++) {
            final OlapMember member = calcMembers.get(idx);

            // Calculated members that are not measures are skipped here without affecting the
            // comma state.
            if (member.isMeasure()) {
                if (needComma) {
                    sb.append(",");
                }
                setupCalcMeasure(locale, nameContext, sb, cube, member);
                needComma = true;
            }
        }
        sb.append("]");

        sb.append("}");

        json.cubes.add(sb.toString());
    }

    /**
     * Every field is written with a trailing comma, and the always-present "hierarchies" array
     * comes last. Optional fields can therefore be added or dropped freely. Hierarchies are
     * limited to those permitted by the dimension's permission.
     */
    private void setupDimension(OlapEngineRequestContext context, Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapSchema schema, OlapCube cube, IOlapDimensionsPermission dimensionsPermission, Set<String> uniqueHierarchies, OlapDimensionMeta meta) {
        final OlapDimension dimension = meta.dimension;

        sb.append("{");
        
        sb.append(key("dimensionalityIndex")).append(":").append(dimension.getTupleDimensionalityIndex()).append(",");

        // Only time dimensions can report a defined locale, and the key appears only when one is
        // set.
        if (dimension instanceof OlapTimeDimension) {
            final OlapTimeDimension dimensionT = (OlapTimeDimension) dimension;
            final Locale definedLocale = dimensionT.getLocale();

            if (definedLocale != null) {
                sb.append(key("definedTimeLocale")).append(":").append(str(definedLocale.toString())).append(",");
            }
        }
        
        sb.append(key("rowCount")).append(":").append(dimension.rowCount()).append(",");
        
        sb.append(key("uniqueName")).append(":").append(str(dimension.getUniqueName(nameContext))).append(",");

        if (isFixingNameCaption()) {
            sb.append(key("name")).append(":").append(str(dimension.getName(nameContext))).append(",");
            sb.append(key("caption")).append(":").append(str(dimension.getCaption(locale, nameContext))).append(",");
        } else {
            sb.append(key("name")).append(":").append(str(dimension.getCaption(locale, nameContext))).append(",");
        }
        final String description = dimension.getDescription(locale);

        if (CdStringUtils.isNotNullAndNotBlank(description)) {
            sb.append(key("description")).append(":").append(str(description)).append(",");
        }
        // Measure groups are listed only for mapped dimensions. From 8.0.0 on they go out as
        // parallel name and caption arrays; before that, as a single measureGroups array of names.
        if (!meta.measureGroupNames.isEmpty()) {
            if (isFixingNameCaption()) {
                sb.append(key("measureGroupNames")).append(":[");
                for (int ii=0; ii < meta.measureGroupNames.size(); ii++) {
                    final String measureGroupName = meta.measureGroupNames.get(ii);

                    if (ii > 0) {
                        sb.append(",");
                    }
                    sb.append(str(measureGroupName));
                }
                sb.append("],");

                sb.append(key("measureGroupCaptions")).append(":[");
                for (int ii=0; ii < meta.measureGroupCaptions.size(); ii++) {
                    final String measureGroupCaption = meta.measureGroupCaptions.get(ii);

                    if (ii > 0) {
                        sb.append(",");
                    }
                    sb.append(str(measureGroupCaption));
                }
                sb.append("],");
            } else {
                sb.append(key("measureGroups")).append(":[");
                for (int ii=0; ii < meta.measureGroupNames.size(); ii++) {
                    final String measureGroup = meta.measureGroupNames.get(ii);

                    if (ii > 0) {
                        sb.append(",");
                    }
                    sb.append(str(measureGroup));
                }
                sb.append("],");
            }
        }
        sb.append(key("hierarchies")).append(":[");

        final IOlapDimensionPermission permission = dimensionsPermission.getDimensionPermissions(dimension);

        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] hierarchies");
        }
        // The same permission object is passed to setupHierarchy so it can resolve each
        // hierarchy's level permission.
        List<OlapHierarchy> hierarchies = dimension.getHierarchies(permission);

        for (int idx=0; idx < hierarchies.size(); idx++) {
            if (idx > 0) {
                sb.append(",");
            }
            final OlapHierarchy hierarchy = hierarchies.get(idx);

            setupHierarchy(context, locale, nameContext, sb, schema, cube, dimensionsPermission, permission, uniqueHierarchies, hierarchy);
        }
        sb.append("]");

        sb.append("}");
    }

    /**
     * Writes one hierarchy object. Optional keys come first, each with a trailing comma, then
     * identifiers, the all and default members, the level array, and the summed member counts
     * last.
     */
    private void setupHierarchy(OlapEngineRequestContext context, Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapSchema schema, OlapCube cube, IOlapDimensionsPermission permissions, IOlapDimensionPermission dimensionPermission, Set<String> uniqueHierarchies, OlapHierarchy hierarchy) {
        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] hierarchy [" + hierarchy.getNameX() + "]");
        }
        final boolean aggrMemberOnly;

        sb.append("{");

        final String folderName = hierarchy.getFolderName();

        if (CdStringUtils.isNotNullAndNotBlank(folderName)) {
            sb.append(key("folderName")).append(":").append(str(folderName)).append(",");
        }
        // aggrMemberOnly is the negation of aggrFactsOnAncestors(): a hierarchy that aggregates
        // facts on ancestors reports false.
        aggrMemberOnly = !hierarchy.aggrFactsOnAncestors();

        sb.append(key("aggrMemberOnly")).append(":").append(aggrMemberOnly).append(",");

        sb.append(key("dimensionalityIndex")).append(":").append(hierarchy.getTupleDimensionalityIndex()).append(",");

        final Locale definedLocale = hierarchy.getLocale();

        if (definedLocale != null) {
            sb.append(key("definedTimeLocale")).append(":").append(str(definedLocale.toString())).append(",");
        }

        final OlapHierarchy isAttributeOfHierarchy = hierarchy.isAttributeOfHierarchy();

        // For an attribute hierarchy, its owning hierarchy is described by unique name, name and
        // caption.
        if (isAttributeOfHierarchy != null) {
            sb.append(key("isAttributeOfHierarchy")).append(":").append(str(isAttributeOfHierarchy.getUniqueName(nameContext))).append(",");
            sb.append(key("isAttributeOfHierarchyName")).append(":").append(str(isAttributeOfHierarchy.getName(nameContext))).append(",");
            sb.append(key("isAttributeOfHierarchyCaption")).append(":").append(str(isAttributeOfHierarchy.getCaption(locale, nameContext))).append(",");
        }
        sb.append(key("base")).append(":").append(hierarchy.isBase()).append(",");
        sb.append(key("uniqueName")).append(":").append(str(hierarchy.getUniqueName(nameContext))).append(",");

        final String hCaption = hierarchy.getCaption(locale, nameContext);

        if (isFixingNameCaption()) {
            sb.append(key("name")).append(":").append(str(hierarchy.getName(nameContext))).append(",");
            sb.append(key("caption")).append(":").append(str(hCaption)).append(",");
        } else {
            sb.append(key("name")).append(":").append(str(hCaption)).append(",");
        }
        final String description = hierarchy.getDescription(locale);

        if (CdStringUtils.isNotNullAndNotBlank(description)) {
            sb.append(key("description")).append(":").append(str(description)).append(",");
        }
        // nameUnique is written as 1 only when this caption occurs once across the cube's
        // hierarchies, and is absent otherwise.
        if (uniqueHierarchies.contains(hCaption)) {
            sb.append(key("nameUnique")).append(":").append(1).append(",");
        }
        final OlapMember allMember = hierarchy.getAllMember();

        if (allMember != null) {
            sb.append(key("allMember")).append(":").append("{");
            sb.append(key("uniqueName")).append(":").append(str(allMember.getUniqueName(nameContext)));
            sb.append("},");
        }

        final OlapMember defaultMember = hierarchy.getNullableDefaultMember(permissions.getMemberFilter());

        // A default member equal to the all member is not repeated. Only a distinct default member
        // gets its own entry.
        if (defaultMember != null && !OlapMember.equal(defaultMember, allMember)) {
            sb.append(key("defaultMember")).append(":").append("{");
            sb.append(key("uniqueName")).append(":").append(str(defaultMember.getUniqueName(nameContext)));
            sb.append("},");
        }

        // counts[0] collects regular members and counts[1] calculated members. setupLevel adds to
        // both, so a hierarchy whose levels hold 1 and 50 members reports membersCount 51.
        final int[] counts = { 0, 0 };

        sb.append(key("levels")).append(":[");
        // The member filter is shared by all levels, while the level list itself is limited by the
        // hierarchy permission.
        final OlapMemberFilter memberFilter = permissions.getMemberFilter();
        final IOlapHierarchyPermission permission = dimensionPermission.getHierarchyPermission(hierarchy);
        final List<OlapLevel> levels = hierarchy.getLevels(permission);

        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled()) {
            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] levels [" + levels.size() + "] [" + (memberFilter != null) + "]");
        }
        for (int idx=0; idx < levels.size(); idx++) {
            if (idx > 0) {
                sb.append(",");
            }
            final OlapLevel level = levels.get(idx);

            setupLevel(context, locale, nameContext, sb, schema, memberFilter, level, counts);
        }
        sb.append("]").append(",");

        sb.append(key("membersCount")).append(":").append(counts[0]).append(",");
        sb.append(key("calcMembersCount")).append(":").append(counts[1]);

        sb.append("}");
    }

    /**
     * Looks up calculated members through the session's lookup manager, built over the schema's
     * own manager, and keeps the visible ones that pass the filter. setupLevel calls this once per
     * level.
     */
    private List<OlapMember> getSchemaCalcMembers(OlapEngineRequestContext context, OlapSchema schema, @Nullable OlapMemberFilter tupleFilter) {
        final OlapCalculatedMemberManager schemaCalcMemberManager = schema.getCalcMemberManager();
        final OlapEngineSessionContext sessionContext = context.getSessionContext();
        final IOlapCalculatedMembers calcMemberManager = sessionContext.getCalcMemberManagerForLookup(schema, schemaCalcMemberManager);
        return calcMemberManager.getVisibleCalculatedMembers(tupleFilter);
    }

    /**
     * Same lookup as getSchemaCalcMembers but starting from the cube's calculated member manager;
     * its result feeds the calculated measures in setupCube.
     */
    private List<OlapMember> getCubeCalcMembers(OlapEngineRequestContext context, OlapCube cube, @Nullable OlapMemberFilter filter) {
        final OlapSchema schema = cube.getSchema();
        final OlapCalculatedMemberManager cubeCalcMemberManager = cube.getCalcMemberManager();
        final OlapEngineSessionContext sessionContext = context.getSessionContext();
        final IOlapCalculatedMembers calcMemberManager = sessionContext.getCalcMemberManagerForLookup(schema, cubeCalcMemberManager);
        return calcMemberManager.getVisibleCalculatedMembers(filter);
    }
    
    /**
     * Writes one level object and adds its regular and calculated member counts to the caller's
     * counts array. Calculated members are counted by taking the schema-wide list for the filter
     * and keeping those whose level equals this one.
     */
    private void setupLevel(OlapEngineRequestContext context, Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapSchema schema, @Nullable OlapMemberFilter memberFilter, OlapLevel level, int[] counts) {
        final int membersCount = level.getMemberCount(memberFilter);
        final List<OlapMember> calcMembers = getSchemaCalcMembers(context, schema, memberFilter);
        int calcMembersCount = 0;

        for (OlapMember calcMember: calcMembers) {
            if (calcMember.getLevel().equals(level)) {
                calcMembersCount++;
            }
        }
        sb.append("{");
        sb.append(key("uniqueName")).append(":").append(str(level.getUniqueName(nameContext))).append(",");
        if (isFixingNameCaption()) {
            sb.append(key("name")).append(":").append(str(level.getName(nameContext))).append(",");
            sb.append(key("caption")).append(":").append(str(level.getCaption(locale, nameContext))).append(",");
        } else {
            sb.append(key("name")).append(":").append(str(level.getCaption(locale, nameContext))).append(",");
        }
        final String description = level.getDescription(locale);

        if (CdStringUtils.isNotNullAndNotBlank(description)) {
            sb.append(key("description")).append(":").append(str(description)).append(",");
        }
        // The key value is appended without str, so getKeyForReportingMetaInfo must already return
        // a JSON literal.
        sb.append(key("key")).append(":").append(level.getKeyForReportingMetaInfo()).append(",");
        sb.append(key("keyUC")).append(":").append(level.isStringKeyUpperCase()).append(",");

        final OlapLevelType levelType = level.getLevelType();

        if (levelType != null) {
            sb.append(key("levelType")).append(":").append(str(levelType.name())).append(",");
        }

        final OlapLevel hLevel = level.getHollowLevel();

        if (hLevel != null) {
            // Hollow level references are written as MDX-style paths. A hierarchy "Geo" with level
            // "City" gives "[Geo].[City]". The name version and the caption version are built
            // separately, each part passed through CdMdxUtils.escape before being bracketed.
            sb.append(key("hollowOfLevelName")).append(":").append(str("[" + CdMdxUtils.escape(hLevel.getHierarchy().getName(nameContext)) + "].[" + CdMdxUtils.escape(hLevel.getName(nameContext)) + "]")).append(",");
            sb.append(key("hollowOfLevelCaption")).append(":").append(str("[" + CdMdxUtils.escape(hLevel.getHierarchy().getCaption(locale, nameContext)) + "].[" + CdMdxUtils.escape(hLevel.getCaption(locale, nameContext)) + "]")).append(",");
        }

        // Only levels of a base hierarchy list related attribute hierarchies. These are the
        // dimension's non-base hierarchies for which hasOneRelationWithBase holds, sent as
        // parallel name and caption arrays and omitted when there are none.
        if (level.getHierarchy().isBase()) {
            final List<OlapHierarchy> hierarchies = level.getDimension().getHierarchies()
                                                                            .stream()
                                                                            .filter(hierarchy -> !hierarchy.isBase() && level.hasOneRelationWithBase(hierarchy))
                                                                            .collect(Collectors.toList());

            if (!hierarchies.isEmpty()) {
                sb.append(key("attributeHierarchyNames")).append(":[");
                for (int ii = 0; ii < hierarchies.size(); ii++) {
                    final OlapHierarchy hierarchy = hierarchies.get(ii);

                    if (ii > 0) {
                        sb.append(",");
                    }
                    sb.append(str(hierarchy.getName(nameContext)));
                }
                sb.append("],");

                sb.append(key("attributeHierarchyCaptions")).append(":[");
                for (int ii = 0; ii < hierarchies.size(); ii++) {
                    final OlapHierarchy hierarchy = hierarchies.get(ii);

                    if (ii > 0) {
                        sb.append(",");
                    }
                    sb.append(str(hierarchy.getCaption(locale, nameContext)));
                }
                sb.append("],");
            }
        }
        // Like key, the property value is appended raw and must already be valid JSON. The
        // properties array that follows lists the user-defined properties passing the member
        // filter.
        sb.append(key("property")).append(":").append(level.getMemberPropertiesForReportingMetaInfo()).append(",");
        sb.append(key("properties")).append(":[");
        final List<OlapUserDefinedMemberProperty> properties = level.getMemberProperties(memberFilter);

        for (int pp=0; pp < properties.size(); pp++) {
            final OlapUserDefinedMemberProperty property = properties.get(pp);

            if (pp > 0) {
                sb.append(",");
            }
            sb.append("{");
            sb.append(key("name")).append(":").append(str(property.getName())).append(",");
            sb.append(key("type")).append(":").append(str(property.getInputType().name())).append(",");
            sb.append(key("isAttribute")).append(":").append(property.isAttribute());
            sb.append("}");
        }
        sb.append("]").append(",");

        sb.append(key("isAll")).append(":").append(level.isAll()).append(",");
        sb.append(key("membersCount")).append(":").append(membersCount).append(",");
        sb.append(key("calcMembersCount")).append(":").append(calcMembersCount);
        sb.append("}");

        // Counts are added only after the level is fully written, so the hierarchy totals match
        // the levels emitted.
        counts[0] += membersCount;
        counts[1] += calcMembersCount;
    }

    /**
     * Writes one plain measure. Optional keys from setupNonEmptyBehavior, setupCellProperties,
     * description and display folder each end with a comma and come before the fixed uniqueName
     * and name. The measure group entries close the object, and the last of them has no trailing
     * comma.
     */
    private void setupMeasure(Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapMeasureMember measure) {
        sb.append("{");

        sb.append(key("dataType")).append(":").append(str(measure.getCubeDataType().getShortName())).append(",");
        sb.append(key("aggregationType")).append(":").append(str(measure.getHierarchyAggregationType().name())).append(",");

        final OlapHierarchy hierarchyR = measure.getRollupHierarchy();

        if (hierarchyR != null) {
            // Rollup hierarchies are written as "[dimension].[hierarchy]" paths, once with names
            // and once with captions, each part escaped by CdMdxUtils.escape.
            sb.append(key("rollupHierarchyName")).append(":").append(str("[" + CdMdxUtils.escape(hierarchyR.getDimension().getName(nameContext)) + "].[" + CdMdxUtils.escape(hierarchyR.getName(nameContext)) + "]")).append(",");
            sb.append(key("rollupHierarchyCaption")).append(":").append(str("[" + CdMdxUtils.escape(hierarchyR.getDimension().getCaption(locale, nameContext)) + "].[" + CdMdxUtils.escape(hierarchyR.getCaption(locale, nameContext)) + "]")).append(",");
        }

        // Row and partition counts come from the measure's fact manager. measureGroupHasNull
        // appears only when the fact columns contain nulls.
        sb.append(key("measureGroupRowCount")).append(":").append(measure.getFactManager().sizeInRowsEx()).append(",");
        sb.append(key("measureGroupPartitionCount")).append(":").append(measure.getFactManager().partitionCount()).append(",");
        if (measure.measureHasNullsInFactColumns()) {
            sb.append(key("measureGroupHasNull")).append(":").append(true).append(",");
        }

        setupNonEmptyBehavior(sb, measure);
        setupCellProperties(sb, measure);

        final String description = measure.getDescription(locale);

        if (CdStringUtils.isNotNullAndNotBlank(description)) {
            sb.append(key("description")).append(":").append(str(description)).append(",");
        }

        final String displayFolder = measure.getDisplayFolder(locale, nameContext);

        if (CdStringUtils.isNotNullAndNotBlank(displayFolder)) {
            sb.append(key("displayFolder")).append(":").append(str(displayFolder)).append(",");
        }

        sb.append(key("uniqueName")).append(":").append(str(measure.getUniqueName(nameContext))).append(",");

        if (isFixingNameCaption()) {
            sb.append(key("name")).append(":").append(str(measure.getName(nameContext))).append(",");
            sb.append(key("caption")).append(":").append(str(measure.getCaption(locale, nameContext))).append(",");
        } else {
            sb.append(key("name")).append(":").append(str(measure.getCaption(locale, nameContext))).append(",");
        }

        if (isFixingNameCaption()) {
            sb.append(key("measureGroupName")).append(":").append(str(measure.getMeasureGroupName())).append(",");
            sb.append(key("measureGroupCaption")).append(":").append(str(measure.getMeasureGroupCaption(locale, nameContext)));
        } else {
            sb.append(key("measureGroupName")).append(":").append(str(measure.getMeasureGroupName()));
        }
        sb.append("}");
    }

    /**
     * Writes one calculated measure, ending with a fixed subType marker so the client can tell it
     * apart from plain measures. Before 8.0.0 no measure group information is attempted.
     */
    private void setupCalcMeasure(Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapCube cube, OlapMember measure) {
        sb.append("{");

        final String displayFolder = measure.getDisplayFolder(locale, nameContext);

        setupNonEmptyBehavior(sb, measure);
        setupCellProperties(sb, measure);

        if (CdStringUtils.isNotNullAndNotBlank(displayFolder)) {
            sb.append(key("displayFolder")).append(":").append(str(displayFolder)).append(",");
        }
        sb.append(key("uniqueName")).append(":").append(str(measure.getUniqueName(nameContext))).append(",");
        if (isFixingNameCaption()) {
            sb.append(key("name")).append(":").append(str(measure.getName(nameContext))).append(",");
            sb.append(key("caption")).append(":").append(str(measure.getCaption(locale, nameContext))).append(",");
        } else {
            sb.append(key("name")).append(":").append(str(measure.getCaption(locale, nameContext))).append(",");
        }
        // All lookups run before anything is appended, so a RuntimeException leaves no partial
        // entry. It is logged as a warning and the measure is still written without group fields.
        // A blank localized caption falls back to the group name; a measure with no associated
        // group gets neither field.
        if (isFixingNameCaption()) {
            try {
                final String mg = measure.getAssociatedMeasureGroup();

                if (mg != null) {
                    final OlapFactMeasureGroupBaseManager facts = cube.getFactManager(mg);
                    final String measureGroupName = facts.getMeasureGroupName();
                    final OlapSchema schema = cube.getSchema();
                    final OlapSchemaLocalization localization = schema.getLocalization();
                    final String measureGroupCaption = localization.getMeasureGroupCaption(locale, cube, measureGroupName);

                    sb.append(key("measureGroupName")).append(":").append(str(measureGroupName)).append(",");
                    sb.append(key("measureGroupCaption")).append(":").append(str(!CdStringUtils.isNullOrBlank(measureGroupCaption) ?measureGroupCaption : measureGroupName)).append(",");
                }
            } catch (RuntimeException ignored) {
                OlapLoggers.GVI_REQUEST_META.warn("Could not retrieved the measure group name of [" + measure.getNameX() + "]", ignored);
            }
        }

        sb.append(key("subType")).append(":").append(str(OlapEntitySubType.CALCULATED.getShortName()));
        sb.append("}");
    }

    /**
     * Writes definedNonEmptyBehavior, with a trailing comma, only when a behaviour is defined and
     * its MDX result value is non-null. The caller must append a later field to absorb that comma.
     */
    private static void setupNonEmptyBehavior(StringBuilder sb, OlapMember measure) {
        String definedNonEmptyBehaviorInfo = null;
        final S_NonEmptyBehavior definedNonEmptyBehavior = measure.getDefinedNonEmptyBehavior();

        if (definedNonEmptyBehavior != null) {
            definedNonEmptyBehaviorInfo = definedNonEmptyBehavior.asMdxResult().value();
        }
        if (definedNonEmptyBehaviorInfo != null) {
            sb.append(key("definedNonEmptyBehavior")).append(":").append(str(definedNonEmptyBehaviorInfo)).append(",");
        }
    }

    /**
     * isEmptyZero is written only when the property is both defined and true. isCached is written
     * only when the Boolean is non-null and true. Absent keys mean false to the client, and both
     * keys carry trailing commas for the caller's later fields.
     */
    private static void setupCellProperties(StringBuilder sb, OlapMember measure) {
        final OlapCellProperties props = measure.getCellProperties();

        if (props != null) {
            if (props.isEmptyIsZeroDefined() && props.isEmptyIsZero()) {
                sb.append(key("isEmptyZero")).append(":").append(true).append(",");
            }
            final Boolean isCached = props.isCached();

            if (isCached != null && isCached) {
                sb.append(key("isCached")).append(":").append(true).append(",");
            }
        }
    }

    /**
     * Collects the schema-level facts and three lists of JSON fragments already rendered by
     * setupSchemaJson. asString joins them into the schemaInfo object.
     */
    static class SchemaInfoJson {

        final String name;
        final Date schemaLastRefreshTimestamp;
        final Date schemaLastDataUpdateTimestamp;
        /**
         * Stored as the enum constant's name, so the client receives the style as a plain string.
         */
        final String hierarchyUniqueNameStyle;
        final String measuresName;
        final String measuresCaption;
        /**
         * Holds one complete cube object string per entry, added by setupCube.
         */
        final List<String> cubes = new ArrayList<>();
        final List<String> dataSources = new ArrayList<>();
        final List<String> sets = new ArrayList<>();

        public SchemaInfoJson(String name, @Nullable Date schemaLastRefreshTimestamp, @Nullable Date schemaLastDataUpdateTimestamp, OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle, String measuresName, String measuresCaption) {
            this.name = name;
            this.schemaLastRefreshTimestamp = schemaLastRefreshTimestamp;
            this.schemaLastDataUpdateTimestamp = schemaLastDataUpdateTimestamp;
            this.hierarchyUniqueNameStyle = hierarchyUniqueNameStyle.name();
            this.measuresName = measuresName;
            this.measuresCaption = measuresCaption;
        }

        /**
         * Each timestamp is optional and, when present, is written twice: as epoch milliseconds
         * from Date.getTime() and as a string from CdTimeUtils.formatServerTimeForJavascript. The
         * sets, dataSources and cubes fragments are joined verbatim with commas, and "cubes" is
         * the last key.
         */
        String asString() {
            final StringBuilder sb = new StringBuilder();

            sb.append("{");
            sb.append(GviQuery.key("name")).append(":").append(GviQuery.str(name)).append(",");
            if (schemaLastRefreshTimestamp != null) {
                sb.append(GviQuery.key("schemaLastRefreshTimestamp")).append(":").append(schemaLastRefreshTimestamp.getTime()).append(",");
                sb.append(GviQuery.key("schemaLastRefreshTime_ISO_8601")).append(":").append(GviQuery.str(CdTimeUtils.formatServerTimeForJavascript(schemaLastRefreshTimestamp))).append(",");
            }
            if (schemaLastDataUpdateTimestamp != null) {
                sb.append(GviQuery.key("schemaLastDataUpdateTimestamp")).append(":").append(schemaLastDataUpdateTimestamp.getTime()).append(",");
                sb.append(GviQuery.key("schemaLastDataUpdateTime_ISO_8601")).append(":").append(GviQuery.str(CdTimeUtils.formatServerTimeForJavascript(schemaLastDataUpdateTimestamp))).append(",");
            }
            sb.append(GviQuery.key("hierarchyUniqueNameStyle")).append(":").append(GviQuery.str(hierarchyUniqueNameStyle)).append(",");
            sb.append(GviQuery.key("sets")).append(":[");

            for (int idx=0; idx < sets.size(); idx++) {
                if (idx > 0) {
                    sb.append(",");
                }
                sb.append(sets.get(idx));
            }

            sb.append("],");
            sb.append(GviQuery.key("dataSources")).append(":[");

            for (int idx=0; idx < dataSources.size(); idx++) {
                if (idx > 0) {
                    sb.append(",");
                }
                sb.append(dataSources.get(idx));
            }

            sb.append("],");

            sb.append(GviQuery.key("measuresName")).append(":").append(GviQuery.str(measuresName)).append(",");
            sb.append(GviQuery.key("measuresCaption")).append(":").append(GviQuery.str(measuresCaption)).append(",");
            sb.append(GviQuery.key("cubes")).append(":[");

            for (int idx=0; idx < cubes.size(); idx++) {
                if (idx > 0) {
                    sb.append(",");
                }
                sb.append(cubes.get(idx));
            }

            sb.append("]");
            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * Shared by setupUserJson and setupLocalesJson so that both report separators the same way.
     */
    public static class Separators {

        public final String decimalSeparator;
        public final String thousandSeparator;

        public Separators(String decimalSeparator, String thousandSeparator) {
            this.decimalSeparator = decimalSeparator;
            this.thousandSeparator = thousandSeparator;
        }

        /**
         * The given locale is first replaced by the context's numeric formatting locale; that is
         * the locale the separators actually describe. If the context keeps Locale.GERMANY, the
         * result is "," for decimals and "." for grouping, each held as a one-character string.
         */
        public static Separators getSeparators(OlapEngineRequestContext context, Locale locale) {
            locale = context.getLocaleForFormattingNumeric(locale);

            final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);

            return new Separators(String.valueOf(symbols.getDecimalSeparator()), String.valueOf(symbols.getGroupingSeparator()));
        }
    }

    /**
     * Holds what setupLocalesJson needs to sort by caption and to serialize. The internal name is
     * also kept as the pair's first element, which is what gets written.
     */
    static class LocaleInfo {

        public final String localeInternalName;
        public final String caption;
        public final String decimalSeparator;
        public final String thousandSeparator;

        public LocaleInfo(String localeInternalName, String caption, String decimalSeparator, String thousandSeparator) {
            this.localeInternalName = localeInternalName;
            this.caption = caption;
            this.decimalSeparator = decimalSeparator;
            this.thousandSeparator = thousandSeparator;
        }
    }
}
