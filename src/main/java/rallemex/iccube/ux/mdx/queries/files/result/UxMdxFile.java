package rallemex.iccube.ux.mdx.queries.files.result;

/**
 * A folder or a saved query of the MDX query tree: its repository path and its caption.
 */
public class UxMdxFile
{
    private final String path;
    private final boolean directory;
    private final String caption;
    private final boolean hasLazyChildren;

    public UxMdxFile(String path, boolean directory, String caption)
    {
        this(path, directory, caption, false);
    }

    public UxMdxFile(String path, boolean directory, String caption, boolean hasLazyChildren)
    {
        this.path = path;
        this.directory = directory;
        this.caption = caption;
        this.hasLazyChildren = hasLazyChildren;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isDirectory()
    {
        return directory;
    }

    public String getCaption()
    {
        return caption;
    }

    /**
     * True for a folder that holds something.
     */
    public boolean isHasLazyChildren()
    {
        return hasLazyChildren;
    }
}
