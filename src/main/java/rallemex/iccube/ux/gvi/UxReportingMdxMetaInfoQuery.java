/*
 * Builds the metadata a reporting MDX editor uses to link keywords to documentation pages. It
 * collects the name of every function the engine knows, adds a documentation link for each Java
 * plugin function, and pairs these with fixed tables for cell properties and for MDX and command
 * keywords. The single method reads the engine from the query context, fills the list and maps,
 * and wraps them with the root documentation address in a successful reply. Nothing is kept
 * between calls, so each execution rebuilds everything.
 */
package rallemex.iccube.ux.gvi;

import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapJavaFunction;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunctionUtils;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxReply;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UxReportingMdxMetaInfoQuery extends UxQuery
{
    public UxReportingMdxMetaInfoQuery(UxQueryMeta meta, OlapRequestId requestId)
    {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext)
    {
        // The root is passed alongside the relative page keys held in the maps below rather than
        // being joined to them here.
        String rootURL = "http://www.docs-site.example/support/documentation/";

        List<String> functions = new ArrayList<String>();
        // Keys are lower-cased function names, so a lookup must lower-case the name too; only Java
        // plugin functions get an entry here.
        Map<String, String> functionsLinks = new HashMap<String, String>();

        OlapEngineComponent engine = queryContext.getOlapEngineComponent();
        Collection<OlapFunction> eFunctions = engine.getAllFunctions();
        for (OlapFunction eFunction : eFunctions)
        {
            if (eFunction instanceof OlapJavaFunction)
            {
                OlapJavaFunction jFunction = (OlapJavaFunction) eFunction;
                OlapPluginUserJavaFunction underlying = jFunction.getFunction();

                // the group link is derived from the outer class name
                String cname = underlying.getClass().getName();
                // Splitting on "$" keeps the text before the first "$": a nested class a.b.Fns$Sum
                // gives a.b.Fns, so every inner class of one class shares a link, while a
                // top-level class name has no "$" and is used whole.
                String[] cnames = cname.split("\\$");
                String link = OlapPluginUserJavaFunctionUtils.getGroupLink(cnames[0]);
                // Two Java functions whose names differ only in case share one key, and the later
                // one's link replaces the earlier one.
                functionsLinks.put(eFunction.getName().toLowerCase(), link);
            }
            // Every function is listed, Java or not, in its original case, so this list covers
            // more names than the link map.
            functions.add(eFunction.getName());
        }

        Map<String, String> cellProperties = new HashMap<String, String>();
        // The ten standard cell properties all point to one shared page, while each property in
        // the next group has a page of its own.
        cellProperties.put("action_type", "server.mdx.Cell%20Properties");
        cellProperties.put("back_color", "server.mdx.Cell%20Properties");
        cellProperties.put("cell_ordinal", "server.mdx.Cell%20Properties");
        cellProperties.put("font_flags", "server.mdx.Cell%20Properties");
        cellProperties.put("font_name", "server.mdx.Cell%20Properties");
        cellProperties.put("font_size", "server.mdx.Cell%20Properties");
        cellProperties.put("fore_color", "server.mdx.Cell%20Properties");
        cellProperties.put("formatted_value", "server.mdx.Cell%20Properties");
        cellProperties.put("updateable", "server.mdx.Cell%20Properties");
        cellProperties.put("value", "server.mdx.Cell%20Properties");

        cellProperties.put("associated_measure_group", "server.mdx.cellProperties.ASSOCIATED_MEASURE_GROUP");
        cellProperties.put("classname", "server.mdx.cellProperties.CLASSNAME");
        cellProperties.put("display_folder", "server.mdx.cellProperties.DISPLAY_FOLDER");
        cellProperties.put("format_string", "server.mdx.cellProperties.FORMAT_STRING");
        cellProperties.put("language", "server.mdx.cellProperties.LANGUAGE");
        cellProperties.put("non_empty_behavior", "server.mdx.cellProperties.NON_EMPTY_BEHAVIOR");
        cellProperties.put("request_cached", "server.mdx.cellProperties.REQUEST_CACHED");
        cellProperties.put("solve_order", "server.mdx.cellProperties.SOLVE_ORDER");
        cellProperties.put("style", "server.mdx.cellProperties.STYLE");
        cellProperties.put("visible", "server.mdx.cellProperties.VISIBLE");


        // Keywords of MDX statements and clauses, then server command names; result_cache and
        // cancel_all_requests point to the same anchor.
        Map<String, String> customLinks = new HashMap<String, String>();
        customLinks.put("member", "server.mdx.Calculated%20Members");
        customLinks.put("create", "server.mdx.Create%20(Member)");
        customLinks.put("drillthrough", "server.mdx.Drillthrough");
        customLinks.put("drop", "server.mdx.Drop%20(Member)");
        customLinks.put("existing", "server.mdx.Existing");
        customLinks.put("function", "server.mdx.Declared%20Functions");
        customLinks.put("update", "server.mdx.Update%20Cube");
        customLinks.put("where", "server.mdx.Where%20Clause");

        customLinks.put("result_cache", "server.user_guide.using.exec_commands#result_cache");
        customLinks.put("cancel_all_requests", "server.user_guide.using.exec_commands#result_cache");

        customLinks.put("expr", "server.user_guide.using.exec_commands#expr");

        // The constructor takes, in this order, the root, the function names, the function links,
        // the cell property links and the custom links.
        UxReportingMdxMetaInfo result = new UxReportingMdxMetaInfo(rootURL, functions, functionsLinks, cellProperties, customLinks);
        return UxReply.success(result);
    }
}
