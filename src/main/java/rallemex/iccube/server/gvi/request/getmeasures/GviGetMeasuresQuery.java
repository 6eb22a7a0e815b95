/*
 * Builds a Google Visualization data table of the measures in one cube that the caller may see,
 * grouped under measure-group header rows. doExecute loads the cube under a read lock. It applies
 * the caller's permissions to both naming and member filtering, then sorts the regular measures by
 * group name and appends the cube's calculated measures. It then walks the combined list, adding a
 * header row whenever the group name changes, followed by one row per measure that points back to
 * its header row. A missing schema surfaces as GviSchemaNotFoundException.
 */
package rallemex.iccube.server.gvi.request.getmeasures;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdFilter;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.component.OlapMissingSchemaException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;
import rallemex.iccube.server.gvi.request.common.GviDataTableResponse;
import rallemex.iccube.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.iccube.server.gvi.request.common.GviQueryContext;
import rallemex.iccube.server.gvi.request.common.GviResponse;
import rallemex.iccube.server.gvi.request.common.errors.GviException;
import rallemex.iccube.server.gvi.request.common.errors.GviSchemaNotFoundException;
import rallemex.iccube.server.gvi.request.getmembers.GviOlapCubeQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class GviGetMeasuresQuery extends GviOlapCubeQuery
{
	public GviGetMeasuresQuery(DataSourceParameters dsParameters, String id, String schema, @Nullable String cubeName)
	{
		super(dsParameters, id, schema, cubeName);
	}

	@Override
	public String getUserFriendlyTypeName()
	{
		return "GVI Get Measures";
	}

	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException
	{
		final OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();
		try
		{
			final GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable();

			// Without both a schema and a cube name, or when the cube cannot be loaded, no rows
			// are added and an empty table is still returned.
			if (getSchema() != null && cubeName != null)
			{
				final OlapCube loadedCube = getLoadedCube(olapEngineRequestContext, IcCubeSchemaAccessLockMode.READ,
						cubeName);
				if (loadedCube != null)
				{
					final IOlapDimensionsPermission permissions = getPermissions(olapEngineRequestContext, loadedCube.getSchema(),
							loadedCube);

					// The name context is taken from the permissions so that member captions
					// follow the caller's role-specific naming.
					final OlapNameContext nameContext = permissions.getNamingContext(olapEngineRequestContext.getNameContext());

					final OlapMeasuresDimension dimension = loadedCube.getMeasuresDimension();

					final Locale locale = olapEngineRequestContext.getLocale();

					final ArrayList<OlapMember> allMeasures = new ArrayList<OlapMember>(dimension
							.getMeasureMembers(permissions.getMemberFilter()));

					// Collections.sort is stable, so measures keep their original relative order
					// within a group; only the group names are compared.
					Collections.sort(allMeasures, new Comparator<OlapMember>()
					{
						public int compare(OlapMember o1, OlapMember o2)
						{
							return o1.getMeasureGroupName().compareTo(o2.getMeasureGroupName());
						}
					});

					ArrayList<OlapMember> calcMeasures = CdCollections.filter(loadedCube.getCalcMembers(),
							new CdFilter<OlapMember>()
							{
								public boolean accept(OlapMember olapCalculatedMember)
								{
									return olapCalculatedMember.isMeasure();
								}
							});
					// Calculated measures are appended after the sort, so they keep the order
					// getCalcMembers returns and come after every regular measure. A calculated
					// measure whose group name matches the last regular group joins that group
					// without a new header row.
					allMeasures.addAll(calcMeasures);

					// a measure group row is emitted before the first measure of each group
					String currentGroupName = null;
					int currentGroupRowId = -1;
					for (OlapMember measure : allMeasures)
					{
						// Grouping relies on equal names being adjacent, so a name that reappears
						// after a different one gets a second header row. Example: the sorted list
						// A(g1), C(g1), B(g2) yields row 0 for g1, row 1 for A, row 2 for C, row 3
						// for g2 and row 4 for B, with A and C pointing at 0 and B pointing at 3.
						if (currentGroupName == null || !currentGroupName.equals(measure.getMeasureGroupName()))
						{
							currentGroupName = measure.getMeasureGroupName();
							// Captured before the header row is added, so it equals that row's
							// index.
							currentGroupRowId = rows.size();

							final OlapSchema schema = loadedCube.getSchema();
							final OlapSchemaLocalization localization = schema.getLocalization();
							String caption = localization.getMeasureGroupCaption(locale, loadedCube, currentGroupName);
							// A null or blank localized caption falls back to the raw group name.
							caption = CdStringUtils.isNullOrBlank(caption) ? currentGroupName : caption;
							// Header rows pass -1 in the slot where measure rows pass their
							// group's row index.
							rows.addWithCaption(caption, currentGroupName, -1, OlapEntityType.MEASURE_GROUP);
						}
						rows.addWithCaption(locale, nameContext, measure, currentGroupRowId);
					}
				}
			}

			DataTable dataTable = rows.asDataTable();
			return new GviDataTableResponse(queryContext, dsParameters, dataTable);
		}
		catch (OlapMissingSchemaException ex)
		{
			// Turns the engine's missing-schema error into the GVI-level error, carrying the same
			// schema name.
			throw new GviSchemaNotFoundException(ex.getSchemaName());
		}
	}
}
