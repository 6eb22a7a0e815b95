package rallemex.iccube.ux.builder.queries.fs;

import rallemex.iccube.ux.UxSerializable;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A node of a file chooser tree. Its children are empty when it has nothing to expand and null when
 * they are fetched by a later request; a "more" item stands for further nodes not listed.
 */
public class UxFileChooserTreeNode implements UxSerializable
{
    private final String id;
    private final String caption;
    private final UxFileChooserNodeType type;
    @Nullable
    private final List<UxFileChooserTreeNode> children;
    private final boolean moreItem;

    public UxFileChooserTreeNode(String id, String caption, UxFileChooserNodeType type, @Nullable List<UxFileChooserTreeNode> children, boolean moreItem)
    {
        this.id = id;
        this.caption = caption;
        this.type = type;
        this.children = children;
        this.moreItem = moreItem;
    }
}
