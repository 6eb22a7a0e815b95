/*
 * Base for the MDX file-tree queries: it looks up the MDX query repository from the server request
 * context and passes it, possibly null, to the subclass's doExecuteQuery. Two static helpers turn
 * a client-supplied path or a File into a path relative to the repository base directory.
 * Subclasses then join that relative path back onto the base directory to reach the disk.
 */
package rallemex.iccube.ux.mdx.queries.files;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.gwt.server.repository.CompositeTypeRepository;
import rallemex.iccube.gwt.server.repository.MdxQueryRepository;
import rallemex.iccube.gwt.server.repository.StringRepository;
import rallemex.iccube.gwt.shared.portlets.qeditor.model.PersistentString;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.mdx.UxMdxConsoleQuery;
import rallemex.iccube.ux.processor.UxServerRequestContext;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public abstract class UxAbstractMdxFilesQuery extends UxMdxConsoleQuery
{
    protected UxAbstractMdxFilesQuery(UxQueryMeta meta, OlapRequestId requestId)
    {
        super(meta, requestId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext)
    {
        UxServerRequestContext serverRequestContext = queryContext.asServerRequestContext();

        // With no strings repository the subclass receives null and must give its own reply for
        // that case.
        CompositeTypeRepository repositories = serverRequestContext.getStringsRepository();
        final MdxQueryRepository repository;
        if (repositories != null)
        {
            // The cast requires the repository registered for the MDX type to be an
            // MdxQueryRepository; any other type throws ClassCastException here.
            repository = (MdxQueryRepository) repositories.getRepository(PersistentString.PersistentStringType.MDX);
        }
        else
            repository = null;

        return this.doExecuteQuery(queryContext, repository);
    }

    protected abstract UxReply doExecuteQuery(UxQueryContext queryContext,
                                              @Nullable MdxQueryRepository repository);

    /**
     * A null or blank path maps to "", the repository root; any other path is passed through an
     * OlapFileSystem built over the repository's virtual file system and base directory, and the
     * resulting OlapFile's path is returned.
     */
    protected static String asMdxRepositoryPath(StringRepository repository,
                                                @Nullable String path)
    {
        if (CdStringUtils.isNullOrBlank(path))
            return ""; // root

        OlapFileSystem fs = OlapFileSystem.createFileSystem(repository.getVfs(),
            repository.getRepositoryBaseDirectory());

        OlapFile olapFile = fs.create(path);
        return olapFile.getPath();
    }

    protected static String asMdxRepositoryPath(StringRepository repository,
                                                File file)
    {
        return CdVFileSystem.toRelativePath(repository.getRepositoryBaseDirectory(), file).getPath();
    }
}
