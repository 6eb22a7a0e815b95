/*
 * Lists one level of the MDX query tree for a file chooser: the sub-directories of the requested
 * node first, then the saved queries, each group sorted by caption ignoring case. The repository
 * is asked separately for the directories and the entries at the node's relative path. The results
 * become UxMdxFile records and then tree nodes. hasLazyChildren reads each directory on disk to
 * decide whether a folder is sent with null children or with an empty list.
 */
package rallemex.iccube.ux.mdx.queries.files;

import rallemex.iccube.gwt.server.repository.MdxQueryRepository;
import rallemex.iccube.gwt.server.repository.StringRepository;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.builder.queries.fs.UxFileChooserNodeType;
import rallemex.iccube.ux.builder.queries.fs.UxFileChooserTree;
import rallemex.iccube.ux.builder.queries.fs.UxFileChooserTreeNode;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.mdx.queries.files.result.UxMdxFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxGetMdxFilesQuery extends UxAbstractMdxFilesQuery
{
    @Nullable
    private final String treeId;
    @Nullable
    private final String nodeId;

    protected UxGetMdxFilesQuery(UxQueryMeta meta,
                                 OlapRequestId requestId,
                                 @Nullable String treeId,
                                 @Nullable String nodeId)
    {
        super(meta, requestId);
        this.treeId = treeId;
        this.nodeId = nodeId;
    }

    @Override
    protected UxReply doExecuteQuery(UxQueryContext queryContext,
                                     @Nullable MdxQueryRepository repository)
    {
        // An unknown tree id or a missing repository still succeeds, with a tree whose node list
        // is null rather than empty.
        if (!"ic3-mdx-queries".equals(this.treeId))
            return UxReply.actionSuccess(new UxFileChooserTree(this.treeId, this.nodeId, null));

        if (repository == null)
            return UxReply.actionSuccess(new UxFileChooserTree(this.treeId, this.nodeId, null));

        // A null or blank nodeId lists the root.
        String rPath = asMdxRepositoryPath(repository, this.nodeId);

        List<UxMdxFile> uxDirectories = new ArrayList<UxMdxFile>();
        Iterable<File> directories = repository.getDirectories(rPath);
        for (File directory : directories)
        {
            String path = asMdxRepositoryPath(repository, directory);
            // The caption is the name on disk, and the children check happens now, so there is one
            // directory read for each folder.
            uxDirectories.add(new UxMdxFile(path, true, directory.getName(), hasLazyChildren(directory)));
        }

        List<UxMdxFile> uxEntries = new ArrayList<UxMdxFile>();
        Iterable<MdxQueryRepository.Query> entries = repository.getEntries(rPath);
        for (StringRepository.PersistentStringEntity entry : entries)
        {
            // Entries are located through their XML file, and their caption is the entry's stored
            // name rather than the file name.
            String path = asMdxRepositoryPath(repository, entry.getXmlFile());
            uxEntries.add(new UxMdxFile(path, false, entry.getName()));
        }

        List<UxMdxFile> uxFiles = new ArrayList<UxMdxFile>();
        // Ordering ignores case, so "alpha", "Beta" and "gamma" keep that order, where plain
        // compareTo would put "Beta" first; directories still come before all entries.
        uxDirectories.sort((o1, o2) -> (o1.getCaption().compareToIgnoreCase(o2.getCaption())));
        uxEntries.sort((o1, o2) -> (o1.getCaption().compareToIgnoreCase(o2.getCaption())));
        uxFiles.addAll(uxDirectories);
        uxFiles.addAll(uxEntries);

        List<UxFileChooserTreeNode> nodes = new ArrayList<UxFileChooserTreeNode>();
        for (UxMdxFile uxFile : uxFiles)
        {
            UxFileChooserNodeType type;
            if (uxFile.isDirectory())
            {
                type = UxFileChooserNodeType.Folder;
            }
            else
            {
                type = UxFileChooserNodeType.File;
            }

            // Null children mark a node with contents to be fetched later, and an empty list marks
            // a node with nothing below it.
            boolean hasLazyChildren = uxFile.isHasLazyChildren();
            nodes.add(new UxFileChooserTreeNode(uxFile.getPath(),
                uxFile.getCaption(),
                type,
                !hasLazyChildren
                    ? Collections.emptyList()
                    : null
                ,
                false));
        }

        return UxReply.actionSuccess(new UxFileChooserTree(this.treeId, this.nodeId, nodes));
    }

    /**
     * True only for a directory whose listing has at least one entry of any kind, not only MDX
     * files or folders; only the first element is read, so a large directory costs no more than a
     * small one.
     */
    private static boolean hasLazyChildren(File file)
    {
        if (!file.isDirectory())
            return false;

        try
        {
            // try-with-resources closes the directory stream, which holds an open handle, even on
            // the early return.
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(file.toPath()))
            {
                return dirStream.iterator().hasNext();
            }
        }
        catch (IOException ex)
        {
            // A directory that cannot be read counts as having no children.
            OlapLoggers.UX_REQUEST.error("[UX] hasLazyChildren IO error", ex);
            return false;
        }
    }
}
