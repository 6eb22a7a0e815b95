/*
 * Renames a directory inside the MDX query repository, where oldName and newName are both taken
 * relative to the parent folder given by node id. After checking the tree id and the repository,
 * it resolves the old and new paths. It asks the repository to rename only when the old path is an
 * existing directory and the new one does not exist. The outcome is a successful reply with an
 * action flag, plus the new relative path when the rename was attempted; requests with directory
 * false fall through to a false flag.
 */
package rallemex.iccube.ux.mdx.queries.files;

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

public class UxMoveMdxFileQuery extends UxAbstractMdxFilesQuery
{
    private final String treeId;
    @Nullable
    private final String nodeId;
    private final String oldName;
    private final String newName;
    /**
     * Selects the directory branch, which is the only branch that can report true.
     */
    private final boolean directory;


    protected UxMoveMdxFileQuery(UxQueryMeta meta,
                                 OlapRequestId requestId,
                                 String treeId,
                                 @Nullable String nodeId,
                                 String oldName,
                                 String newName,
                                 boolean directory)
    {
        super(meta, requestId);
        this.treeId = treeId;
        this.nodeId = nodeId;
        this.oldName = oldName;
        this.newName = newName;
        this.directory = directory;
    }

    @Override
    protected UxReply doExecuteQuery(UxQueryContext queryContext,
                                     @Nullable MdxQueryRepository repository)
    {
        if (!"ic3-mdx-queries".equals(this.treeId))
            return UxReply.actionSuccess(new UxActionPerformed(false));

        if (repository == null)
            return UxReply.actionSuccess(new UxActionPerformed(false));

        // A null or blank nodeId makes the root the parent.
        final String pPath = asMdxRepositoryPath(repository, this.nodeId);

        boolean moved = false;
        if (this.directory)
        {
            // Example: parent "reports", oldName "draft" and newName "final" give oldD
            // "reports/draft" and newD "reports/final"; both pass through the same normalization
            // as client paths.
            String oldD = asMdxRepositoryPath(repository, new File(pPath, this.oldName).getPath());
            File oldDir = new File(repository.getRepositoryBaseDirectory(), oldD);
            String newD = asMdxRepositoryPath(repository, new File(pPath, this.newName).getPath());
            File newDir = new File(repository.getRepositoryBaseDirectory(), newD);
            // An existing target, whether file or directory, blocks the move, so nothing is
            // overwritten.
            if (oldDir.exists() && oldDir.isDirectory() && !newDir.exists())
            {
                try
                {
                    // newD is returned even when renameTo reports false, in which case the flag is
                    // false.
                    moved = repository.renameTo(oldDir, newDir);
                    return UxReply.actionSuccess(new UxActionPerformed(moved, newD));
                }
                catch (IOException ex)
                {
                    // An IO failure is logged with both paths and reported as false.
                    OlapLoggers.UX_REQUEST.error("[UX] could not move the MDX directory "
                        + oldDir.getPath() + " to " + newDir.getPath(), ex);
                    return UxReply.actionSuccess(new UxActionPerformed(false));
                }
            }
        }

        return UxReply.actionSuccess(new UxActionPerformed(false));
    }
}
