package rallemex.iccube.ux.common.action;

import rallemex.iccube.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * Tells whether an action was done and, when it made one, the path of the item made.
 */
public class UxActionPerformed implements UxSerializable
{
    private final boolean performed;
    @Nullable
    private final String path;

    public UxActionPerformed(boolean performed)
    {
        this(performed, null);
    }

    public UxActionPerformed(boolean performed, @Nullable String path)
    {
        this.performed = performed;
        this.path = path;
    }
}
