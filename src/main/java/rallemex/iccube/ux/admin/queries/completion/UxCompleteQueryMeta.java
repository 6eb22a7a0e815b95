/*
 * Builds the action of the Complete request; its URL carries the completion type by enum name,
 * e.g. "type=deployedSchema".
 */
package rallemex.iccube.ux.admin.queries.completion;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.console.UxConsoleConstants;

/**
 * The request that lists the values a field may be completed with.
 */
public abstract class UxCompleteQueryMeta {

    /**
     * The caption is translated with the key "Complete".
     */
    public static UxAction createAction(UxQueryContext context, UxCompletionType type) {
        return new UxAction(UxConsoleConstants.QueryName.Complete, context.getUxBabylonService().translateActionCaption("Complete"),
                UxQueryMeta.createQueryUrl(UxConsoleConstants.QueryName.Complete).addParam("type", type.name()));
    }
}
