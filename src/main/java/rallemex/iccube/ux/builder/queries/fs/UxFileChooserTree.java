package rallemex.iccube.ux.builder.queries.fs;

import rallemex.iccube.ux.UxSerializable;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One level of a file chooser tree: the nodes under node nodeId of tree treeId (null when the tree
 * has nothing to list).
 */
public class UxFileChooserTree implements UxSerializable
{
    @Nullable
    private final String treeId;
    @Nullable
    private final String nodeId;
    @Nullable
    private final List<UxFileChooserTreeNode> nodes;

    public UxFileChooserTree(@Nullable String treeId, @Nullable String nodeId, @Nullable List<UxFileChooserTreeNode> nodes)
    {
        this.treeId = treeId;
        this.nodeId = nodeId;
        this.nodes = nodes;
    }
}
