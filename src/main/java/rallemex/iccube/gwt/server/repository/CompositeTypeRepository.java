package rallemex.iccube.gwt.server.repository;

import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.gwt.shared.portlets.qeditor.model.PersistentString;

import java.util.EnumMap;
import java.util.Map;

/**
 * The repositories of the saved strings of the server, one a kind: the MDX queries are kept in the
 * MDX queries directory.
 */
public class CompositeTypeRepository
{
    private final Map<PersistentString.PersistentStringType, StringRepository> repositories =
        new EnumMap<PersistentString.PersistentStringType, StringRepository>(PersistentString.PersistentStringType.class);

    public CompositeTypeRepository(OlapDirectories directories)
    {
        repositories.put(PersistentString.PersistentStringType.MDX,
            new MdxQueryRepository(directories.getVfs(), directories.getMdxQueriesDirectory__()));
    }

    public StringRepository getRepository(PersistentString.PersistentStringType type)
    {
        return repositories.get(type);
    }
}
