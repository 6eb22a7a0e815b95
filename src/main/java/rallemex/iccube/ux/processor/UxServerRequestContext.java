package rallemex.iccube.ux.processor;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.gwt.server.repository.CompositeTypeRepository;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.request.request.common.IcCubeServerRequestContext;

import org.jetbrains.annotations.Nullable;

/**
 * The context of a UX request.
 */
public class UxServerRequestContext extends IcCubeServerRequestContext
{
    public UxServerRequestContext(IcCubeServerSessionContext sessionContext, OlapRolePermissions permissions)
    {
        super(sessionContext, permissions);
    }

    /**
     * The repositories of the saved strings (the MDX queries) of the server's data directory; null
     * when the server has no MDX queries directory.
     */
    @Nullable
    public CompositeTypeRepository getStringsRepository()
    {
        OlapDirectories directories = getApplicationContext().getOlapEngineApplicationContext().getDirectories();
        return directories.getMdxQueriesDirectory__().isDirectory() ? new CompositeTypeRepository(directories) : null;
    }
}
