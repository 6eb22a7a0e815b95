/*
 * Deletes an app-local entity of a given type from the docs repository and replies with a one-row
 * acknowledgement table. Write access for the type is required. The target path comes from the
 * simple path string when it is non-blank, and otherwise from the raw segment array.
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

public class GviDeleteAppLocalEntityQuery extends GviAbstractReportQuery
{
	private final OlapDocsAppLocalEntityType type;
	/**
	 * Raw path segments, read only when path is null or blank.
	 */
	private final String[] arr_path;
	private final String path;

	public GviDeleteAppLocalEntityQuery(DataSourceParameters dsParameters, String id, OlapDocsAppLocalEntityType type, String[] arr_path, String path)
	{
		super(dsParameters, id);

		this.type = type;
		this.arr_path = arr_path;
		this.path = path;
	}

	public String getUserFriendlyTypeName()
	{
		return "GVI Delete " + type.caption();
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException
	{
		assertAppLocalEntityWriteAccess(perms, type, false);
	}

	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException
	{
		IOlapDocsRequestContext repContext = createRepositoryContext(queryContext);
		OlapDocsRepository repository = getDocsRepository(queryContext);

		// A null or blank simple path selects the raw array; a non-blank simple path takes
		// precedence even when the array is also set.
		if (CdStringUtils.isNullOrBlank(path))
			repository.deleteAppLocalEntity(repContext, type, OlapPath.createFromRawPath(arr_path));
		else
			repository.deleteAppLocalEntity(repContext, type, OlapPath.createFromSimplePath(path));

		// As in the copy query, the table holds one text column named by the entity type and a
		// single "{}" cell. It is reached only if the delete did not throw.
		final DataTable table = new DataTable();
		table.addColumn(new ColumnDescription(type.id(), ValueType.TEXT, type.caption()));

		final TableRow row = new TableRow();
		row.addCell("{}");
		table.addRow(row);

		return new GviDataTableResponse(queryContext, dsParameters, table);
	}
}
