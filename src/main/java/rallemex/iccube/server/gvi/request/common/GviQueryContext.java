/*
 * Wraps the server context of one GVI request and gives queries short paths to the engine request
 * context, a licence flag, the tenant mode and the user's tenant. Each method reads through the
 * wrapped context at call time, so nothing is cached here.
 */
package rallemex.iccube.server.gvi.request.common;

import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequestContext;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * What a GVI query runs with: the request's server context (user, permissions, server).
 */
public class GviQueryContext
{
	private final IcCubeGviServerRequestContext serverRequestContext;

	public GviQueryContext(IcCubeGviServerRequestContext serverRequestContext)
	{
		this.serverRequestContext = serverRequestContext;
	}

	public IcCubeGviServerRequestContext getIcCubeServerRequestContext()
	{
		return serverRequestContext;
	}

	public OlapEngineRequestContext getOlapEngineRequestContext()
	{
		return serverRequestContext.getOlapEngineRequestContext();
	}

	public OlapRuntimeContext asRuntimeContext()
	{
		// The same object as getOlapEngineRequestContext, typed as the runtime context that
		// repository lookups take.
		return serverRequestContext.getOlapEngineRequestContext();
	}

	/**
	 * Discussions are a feature of the licence.
	 */
	public boolean isDiscussionsLicensed()
	{
		return serverRequestContext.getApplicationContext().getOlapEngineApplicationContext().getOlapEngineComponent().getLixContent().isDiscussionsAvailable();
	}

	/**
	 * True when the server runs with tenants (it then has a tenants directory).
	 */
	public boolean isWithMultiTenant()
	{
		OlapDirectories directories = serverRequestContext.getApplicationContext().getOlapEngineApplicationContext().getDirectories();
		// Checks the file system on each call: the result is true only when the tenants entry
		// under the data directory exists and is a directory.
		return new File(directories.getDataDirectory__(), OlapDirectories.TENANTS).isDirectory();
	}

	@Nullable
	public OlapTenant getUserTenant()
	{
		return getOlapEngineRequestContext().getUserTenant();
	}
}
