/*
 * Reads an app-local entity of a given type from the docs repository and returns it inside a
 * one-row data table. Only read access is required. The path comes from the simple string when it
 * is non-blank, otherwise from the raw segment array, and the entity text is wrapped in a small
 * JSON object in the single cell.
 */
package rallemex.iccube.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.iccube.fs.OlapPath;
import rallemex.iccube.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.iccube.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.iccube.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.iccube.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.iccube.server.gvi.request.common.GviDataTableResponse;
import rallemex.iccube.server.gvi.request.common.GviQueryContext;
import rallemex.iccube.server.gvi.request.common.GviResponse;

public class GviGetAppLocalEntityQuery extends GviAbstractReportQuery
{
	private final OlapDocsAppLocalEntityType type;
	/**
	 * Raw path segments, read only when path is null or blank.
	 */
	private final String[] arr_path;
	private final String path;

	public GviGetAppLocalEntityQuery(DataSourceParameters dsParameters, String id, OlapDocsAppLocalEntityType type, String[] arr_path, String path)
	{
		super(dsParameters, id);

		this.type = type;
		this.arr_path = arr_path;
		this.path = path;
	}

	public String getUserFriendlyTypeName()
	{
		return "GVI Get " + type.caption();
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException
	{
		assertReadAccess(perms);
	}

	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException
	{
		IOlapDocsRequestContext repContext = createRepositoryContext(queryContext);
		OlapDocsRepository repository = getDocsRepository(queryContext);

		final String entity;
		// The same selection rule as the delete query: a non-blank simple path takes precedence
		// over the raw array.
		if (CdStringUtils.isNullOrBlank(path))
			entity = repository.getAppLocalEntity(repContext, type, OlapPath.createFromRawPath(arr_path));
		else
			entity = repository.getAppLocalEntity(repContext, type, OlapPath.createFromSimplePath(path));

		final DataTable table = new DataTable();
		table.addColumn(new ColumnDescription(type.id(), ValueType.TEXT, type.caption()));

		// the entity is embedded as-is as the value of the "json" key
		final TableRow row = new TableRow();
		final StringBuilder sb = new StringBuilder();
		sb.append("{");
		// When the repository returns null, the cell is the empty object "{}", so clients have to
		// handle a missing "json" key.
		if (entity != null)
			sb.append(key("json")).append(":").append(entity);
		sb.append("}");
		// The cell is a single TEXT value under a column named by the entity type, and the entity
		// text is inserted without escaping, so the cell forms a JSON object only if the entity
		// itself is valid JSON.
		row.addCell(sb.toString());
		table.addRow(row);

		return new GviDataTableResponse(queryContext, dsParameters, table);
	}
}
