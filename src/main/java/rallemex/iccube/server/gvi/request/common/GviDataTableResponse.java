package rallemex.iccube.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.OutputType;
import com.google.visualization.datasource.base.ResponseStatus;
import com.google.visualization.datasource.base.StatusType;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.render.JsonRenderer;
import com.ibm.icu.util.ULocale;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * A data table rendered as the GVI response: the call of the client's response handler with the
 * JSON of the response, e.g. google.visualization.Query.setResponse({"version":"0.6","reqId":"7",
 * "status":"ok","table":{..}}); its messages are in the user's locale.
 */
public class GviDataTableResponse extends GviResponse
{
	private final DataTable table;

	public GviDataTableResponse(GviQueryContext queryContext, DataSourceParameters dsParameters, DataTable table)
	{
		super(dsParameters);
		this.table = table;
		table.setLocaleForUserMessages(ULocale.forLocale(queryContext.getOlapEngineRequestContext().getLocale()));
	}

	@Override
	public byte[] getContent()
	{
		return render(dsParameters, new ResponseStatus(StatusType.OK), table);
	}

	/**
	 * The GVI response of the status and table (none for an error).
	 */
	static byte[] render(DataSourceParameters dsParameters, ResponseStatus status, @Nullable DataTable table)
	{
		final boolean jsonp = dsParameters.getOutputType() == OutputType.JSONP;
		return JsonRenderer.renderJsonResponse(dsParameters, status, table, jsonp).toString().getBytes(StandardCharsets.UTF_8);
	}
}
