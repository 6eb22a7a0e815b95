/*
 * Copies an app-local entity of a given type from one repository path to another and answers with
 * a one-row data table. assertAccessRights requires write access for the entity type. doExecute
 * builds both paths, either from raw segment arrays or from simple path strings, calls the docs
 * repository and returns a fixed acknowledgement row.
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

import org.jetbrains.annotations.Nullable;

public class GviCopyAppLocalEntityQuery extends GviAbstractReportQuery
{
	private final OlapDocsAppLocalEntityType type;

	/**
	 * Raw source path segments, read only when both pathFrom and pathTo are null or blank.
	 */
	private final String[] arr_pathFrom;
	private final String pathFrom;

	/**
	 * Raw destination path segments, under the same rule as the source array.
	 */
	private final String[] arr_pathTo;
	private final String pathTo;

	@Nullable
	private final String caption;

	public GviCopyAppLocalEntityQuery(DataSourceParameters dsParameters, String id, OlapDocsAppLocalEntityType type,
			String[] arr_pathFrom, String pathFrom, String[] arr_pathTo, String pathTo, @Nullable String caption)
	{
		super(dsParameters, id);

		this.type = type;

		this.arr_pathFrom = arr_pathFrom;
		this.pathFrom = pathFrom;

		this.arr_pathTo = arr_pathTo;
		this.pathTo = pathTo;

		this.caption = caption;
	}

	public String getUserFriendlyTypeName()
	{
		return "GVI Copy " + type.caption();
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException
	{
		assertAppLocalEntityWriteAccess(perms, type, true);
	}

	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException
	{
		// A failing copy throws OlapDocsErrorException out of doExecute, so the acknowledgement
		// table below is built only after the copy has returned.
		IOlapDocsRequestContext repContext = createRepositoryContext(queryContext);
		OlapDocsRepository repository = getDocsRepository(queryContext);

		// the raw path arrays are used only when neither simple path is given
		if (CdStringUtils.isNullOrBlank(pathFrom) && CdStringUtils.isNullOrBlank(pathTo))
			repository.copyAppLocalEntity(repContext, type, OlapPath.createFromRawPath(arr_pathFrom),
					OlapPath.createFromRawPath(arr_pathTo));
		else
			repository.copyAppLocalEntity(repContext, type, OlapPath.createFromSimplePath(pathFrom),
					OlapPath.createFromSimplePath(pathTo));

		// The response carries no details of the copy: one text column named by the type's id and
		// caption, and one row whose cell is the empty JSON object "{}".
		final DataTable table = new DataTable();
		table.addColumn(new ColumnDescription(type.id(), ValueType.TEXT, type.caption()));

		final TableRow row = new TableRow();
		row.addCell("{}");
		table.addRow(row);

		return new GviDataTableResponse(queryContext, dsParameters, table);
	}
}
