/*
 * Base for GVI queries that run against one loaded schema. execute delegates to the subclass's
 * doExecute and turns a missing schema into a schema-not-found GVI error and a data table type
 * mismatch into an internal-error GVI error, so subclasses can throw those directly. The helpers
 * look up the named schema among the engine's loaded schemas and hide it unless the user's role
 * has permissions on it; getExistingLoadedSchema turns that null into the missing-schema
 * exception. getAuthorizedSchemaInfos lists every visible loaded schema, sorted by name.
 */
package rallemex.iccube.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ReasonType;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.olap.component.OlapMissingSchemaException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapCubeInfo;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaInfo;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;
import rallemex.iccube.server.gvi.request.common.errors.GviException;
import rallemex.iccube.server.gvi.request.common.errors.GviSchemaNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * A GVI query on the OLAP engine, reading the loaded schema it names (if any) that the user's role
 * may see.
 */
public abstract class GviSchemaOlapEngineQuery extends GviQuery
{
	@Nullable
	private final String schema;

	protected GviSchemaOlapEngineQuery(DataSourceParameters dsParameters, String id, @Nullable String schema)
	{
		super(dsParameters, id);
		this.schema = schema;
	}

	@Nullable
	@Override
	public String getSchema()
	{
		return schema;
	}

	@Override
	public GviResponse execute(GviQueryContext queryContext) throws GviException
	{
		try
		{
			return doExecute(queryContext);
		}
		catch (OlapMissingSchemaException ex)
		{
			// The GVI error carries the schema name taken from the engine exception.
			throw new GviSchemaNotFoundException(ex.getSchemaName());
		}
		catch (TypeMismatchException ex)
		{
			throw new GviException(ReasonType.INTERNAL_ERROR, ex.getMessage());
		}
	}

	protected abstract GviResponse doExecute(GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException;

	/**
	 * The schema of the query when loaded and seen by the user's role; else null.
	 */
	@Nullable
	protected OlapSchema getLoadedSchema(OlapEngineRequestContext context, IcCubeSchemaAccessLockMode lockMode)
	{
		// A query made without a schema name never sees a schema.
		if (schema == null)
			return null;
		final OlapSchema loaded = context.getApplicationContext().getOlapEngineComponent().getLoadedSchemas().get(schema);
		// A schema that is not loaded and one the role has no permission on both give null, so
		// callers cannot tell the two cases apart.
		if (loaded == null || context.getSchemasPermissions().getSchemaPermissions(context, loaded, true) == null)
			return null;
		return loaded;
	}

	protected OlapSchema getExistingLoadedSchema(OlapEngineRequestContext context, IcCubeSchemaAccessLockMode lockMode) throws OlapMissingSchemaException
	{
		final OlapSchema loaded = getLoadedSchema(context, lockMode);
		if (loaded == null)
			throw new OlapMissingSchemaException(String.valueOf(schema));
		return loaded;
	}

	@Nullable
	protected Collection<OlapCube> getLoadedCubes(OlapEngineRequestContext context, IcCubeSchemaAccessLockMode lockMode)
	{
		final OlapSchema loaded = getLoadedSchema(context, lockMode);
		return loaded != null ? loaded.getCubes() : null;
	}

	@Nullable
	protected List<OlapBuilderBaseDataSource<?>> getLoadedDataSources(OlapEngineRequestContext context, IcCubeSchemaAccessLockMode lockMode)
	{
		final OlapSchema loaded = getLoadedSchema(context, lockMode);
		return loaded != null ? loaded.getDataSources() : null;
	}

	/**
	 * The loaded schemas the user's role may see, by name, with their cubes (name and caption in the
	 * user's locale).
	 */
	protected List<OlapSchemaInfo> getAuthorizedSchemaInfos(OlapEngineRequestContext context)
	{
		final List<OlapSchemaInfo> infos = new ArrayList<>();
		// Copying into a TreeMap orders the schemas by name, for example sales before stock,
		// whatever order the engine's map has.
		for (OlapSchema loaded : new TreeMap<>(context.getApplicationContext().getOlapEngineComponent().getLoadedSchemas()).values())
		{
			final IOlapSchemaPermission permission = context.getSchemasPermissions().getSchemaPermissions(context, loaded, true);
			// Schemas the role has no permission on are left out entirely, cubes included.
			if (permission == null)
				continue;
			final List<OlapCubeInfo> cubes = new ArrayList<>();
			for (OlapCube cube : loaded.getCubes())
			{
				// Each cube's name and caption follow the naming context derived from the role's
				// dimension permissions on that cube.
				final var names = permission.getDimensionsPermissions(cube).getNamingContext(context.getNameContext());
				cubes.add(new OlapCubeInfo(cube.getName(names), cube.getCaption(context.getLocale(), names)));
			}
			infos.add(new OlapSchemaInfo(loaded.getName(), cubes));
		}
		return infos;
	}
}
