/*
 * Deletes a single directory or MDX file from the MDX query repository, identified by node id in
 * the MDX tree. It checks the repository and the tree id, resolves the node to a
 * repository-relative path and applies the filter below. The action flag then reports whether the
 * repository's deletion succeeded.
 */
package rallemex.iccube.ux.mdx.queries.files;

import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.gwt.server.repository.MdxQueryRepository;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.action.UxActionPerformed;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxReply;

import java.io.File;

public class UxDeleteMdxFileQuery extends UxAbstractMdxFilesQuery
{
    private final String treeId;
    private final String nodeId;

    protected UxDeleteMdxFileQuery(UxQueryMeta meta,
                                   OlapRequestId requestId,
                                   String treeId,
                                   String nodeId)
    {
        super(meta, requestId);
        this.treeId = treeId;
        this.nodeId = nodeId;
    }

    @Override
    protected UxReply doExecuteQuery(UxQueryContext queryContext,
                                     MdxQueryRepository repository)
    {
        // A missing repository and an unknown tree id both give false without touching the disk.
        if (repository == null)
            return UxReply.actionSuccess(new UxActionPerformed(false));

        if (!"ic3-mdx-queries".equals(this.treeId))
            return UxReply.actionSuccess(new UxActionPerformed(false));

        boolean deleted;
        // A null or blank nodeId resolves to "", the root path.
        String rPath = asMdxRepositoryPath(repository, this.nodeId);
        File path = new File(repository.getRepositoryBaseDirectory(), rPath);
        // Only directories that are not revision folders, and files whose path ends with
        // "icc-mdx", are deleted. Anything else, a missing path or the root included, gives false.
        if (!rPath.isEmpty() && ((path.isDirectory() && !CdVFileSystem.isRevFolder(path))
            || (path.isFile() && path.getPath().endsWith("icc-mdx"))))

            deleted = repository.delete(path);
        else
            deleted = false;

        // The flag carries only the delete result; no path is returned, unlike the create and move
        // queries.
        return UxReply.actionSuccess(new UxActionPerformed(deleted));
    }
}
