package rallemex.iccube.server.gvi.request.getmembers;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.iccube.olap.component.OlapMissingSchemaException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;
import rallemex.iccube.server.gvi.request.common.GviSchemaOlapEngineQuery;

import org.jetbrains.annotations.Nullable;

/**
 * A GVI query on one cube of a loaded schema.
 */
public abstract class GviOlapCubeQuery extends GviSchemaOlapEngineQuery
{
	@Nullable
	protected final String cubeName;

	protected GviOlapCubeQuery(DataSourceParameters dsParameters, String id, String schema, @Nullable String cubeName)
	{
		super(dsParameters, id, schema);
		this.cubeName = cubeName;
	}

	/**
	 * The cube of the schema, as the user's role names it; null when the schema has none.
	 *
	 * @throws OlapMissingSchemaException when the schema is not loaded (or not seen by the role).
	 */
	@Nullable
	protected OlapCube getLoadedCube(OlapEngineRequestContext context, IcCubeSchemaAccessLockMode lockMode, String cubeName) throws OlapMissingSchemaException
	{
		final OlapSchema schema = getExistingLoadedSchema(context, lockMode);
		final OlapRequestNamesContext names = context.getNameContext();
		return schema.lookupCubeByName(context.getSchemaPermissions(schema), names, cubeName);
	}

	protected IOlapDimensionsPermission getPermissions(OlapEngineRequestContext context, OlapSchema schema, OlapCube cube)
	{
		final IOlapSchemaPermission permission = context.getSchemaPermissions(schema);
		return permission.getDimensionsPermissions(cube);
	}
}
