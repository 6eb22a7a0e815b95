package rallemex.iccube.gwt.shared.portlets.qeditor.model;

/**
 * A string the server saves for its users (e.g. an MDX query).
 */
public abstract class PersistentString
{
    /**
     * The kinds of saved strings, each with its own repository.
     */
    public enum PersistentStringType
    {
        MDX,
    }
}
