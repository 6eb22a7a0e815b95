/*
 * Kinds of node a file chooser tree sends to the client.
 */
package rallemex.iccube.ux.builder.queries.fs;

import rallemex.iccube.ux.UxSerializable;

public enum UxFileChooserNodeType implements UxSerializable
{
    Folder,
    File,
}
