/*
 * Creates one sub-directory in the MDX query repository, under a parent folder given by node id.
 * After checking the repository, the tree id and the name, it resolves the parent to a
 * repository-relative path and requires it to be an existing directory. It then resolves the child
 * path and creates it only when nothing exists there yet. Every outcome is a successful reply
 * carrying an action flag: failures set it to false, and a creation attempt also returns the new
 * relative path.
 */
package rallemex.iccube.ux.mdx.queries.files;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.gwt.server.repository.MdxQueryRepository;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.action.UxActionPerformed;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxReply;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class UxCreateMdxFileDirectoryQuery extends UxAbstractMdxFilesQuery
{
    private final String treeId;
    @Nullable
    private final String nodeId;
    private final String name;

    protected UxCreateMdxFileDirectoryQuery(UxQueryMeta meta,
                                            OlapRequestId requestId,
                                            String treeId,
                                            @Nullable String nodeId,
                                            String name)
    {
        super(meta, requestId);
        this.treeId = treeId;
        // A null or blank nodeId stands for the repository root.
        this.nodeId = nodeId;   // folder
        this.name = name;
    }

    @Override
    protected UxReply doExecuteQuery(UxQueryContext queryContext,
                                     @Nullable MdxQueryRepository repository)
    {
        if (repository == null)
            return UxReply.actionSuccess(new UxActionPerformed(false));

        // Only the tree with this id is served; any other id is refused with false.
        if (!"ic3-mdx-queries".equals(this.treeId))
            return UxReply.actionSuccess(new UxActionPerformed(false));

        if (CdStringUtils.isNullOrBlank(this.name))
            return UxReply.actionSuccess(new UxActionPerformed(false));

        // Example: nodeId "reports" and name "sales" give pPath "reports", and the child
        // "reports/sales" is resolved again by the same helper, so it is normalized like any
        // client path.
        String pPath = asMdxRepositoryPath(repository, this.nodeId);
        File pDir = new File(repository.getRepositoryBaseDirectory(), pPath);
        if (pDir.exists() && pDir.isDirectory())
        {
            String dPath = asMdxRepositoryPath(repository, new File(pPath, this.name).getPath());
            File dir = new File(repository.getRepositoryBaseDirectory(), dPath);
            // An existing file or directory with the target name gives false rather than an error.
            if (!dir.exists())
            {
                try
                {
                    // The flag is the repository's mkdir result, and the relative dPath goes back
                    // with it so the client can address the new node.
                    boolean created = repository.mkdir(dir);
                    return UxReply.actionSuccess(new UxActionPerformed(created, dPath));
                }
                catch (IOException ex)
                {
                    // An IO failure is logged and reported as false, not as an error reply.
                    OlapLoggers.UX_REQUEST.error("[UX] could not create the MDX directory " + dir.getPath(), ex);
                    return UxReply.actionSuccess(new UxActionPerformed(false));
                }
            }
        }

        return UxReply.actionSuccess(new UxActionPerformed(false));
    }
}
