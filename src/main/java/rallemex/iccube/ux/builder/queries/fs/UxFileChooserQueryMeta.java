package rallemex.iccube.ux.builder.queries.fs;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.console.UxConsoleConstants;

/**
 * The request that lets the user choose a file or a folder in a tree.
 */
public abstract class UxFileChooserQueryMeta
{
    /**
     * The tree of the dashboards.
     */
    public static final String DASHBOARDS_TREE = "dashboards";

    /**
     * Chooses a node of the given type in the dashboards' tree.
     */
    public static UxAction createActionForDashboard(UxQueryContext context, UxFileChooserNodeType type)
    {
        return new UxAction(UxConsoleConstants.QueryName.FileChooser, context.getUxBabylonService().translateActionCaption("FileChooser"),
            UxQueryMeta.createQueryUrl(UxConsoleConstants.QueryName.FileChooser).addParam("treeId", DASHBOARDS_TREE).addParam("type", type.name()));
    }
}
