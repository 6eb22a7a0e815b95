/*
 * Returns the stored caption, schema name and MDX text of one saved query identified by path.
 * Unlike the other file queries, problems come back as error replies: a blank path as a missing
 * parameter, and a missing repository or an unknown entry as an unknown file. Both error kinds
 * quote the path exactly as the client sent it.
 */
package rallemex.iccube.ux.mdx.queries.files;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.gwt.server.repository.MdxQueryRepository;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxErrorCode;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.mdx.queries.files.result.UxMdxFileContent;

import org.jetbrains.annotations.Nullable;

public class UxGetMdxFileContentQuery extends UxAbstractMdxFilesQuery
{
    private final String path;

    protected UxGetMdxFileContentQuery(UxQueryMeta meta,
                                       OlapRequestId requestId,
                                       String path)
    {
        super(meta, requestId);
        this.path = path;
    }

    @Override
    protected UxReply doExecuteQuery(UxQueryContext queryContext,
                                     @Nullable MdxQueryRepository repository)
    {
        if (CdStringUtils.isNullOrBlank(this.path))
            return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "path"));

        if (repository == null)
            return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_UNKNOWN, this.path));

        // The lookup uses the normalized repository path, while both the error and the success
        // reply echo the original path as given.
        String rPath = asMdxRepositoryPath(repository, this.path);
        MdxQueryRepository.Query entry = repository.findEntryByPath(rPath);
        if (entry == null)
            return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_UNKNOWN, this.path));

        // Caption, schema and MDX text are read from the stored entry, not from the file name.
        String caption = entry.getName();
        String schema = entry.getSchemaName();
        String mdx = entry.getContent();

        return UxReply.actionSuccess(new UxMdxFileContent(this.path, caption, schema, mdx));
    }
}
