/*
 * Runs a docs-repository query in two steps: execute first has the subclass's assertAccessRights
 * check the role's application permissions, and only when that passes calls doExecute. Each
 * checked failure of those steps becomes a GviException whose reason the client sees. A refused
 * right or a docs ACCESS_DENIED code gives ACCESS_DENIED. An IO_ERROR code or a type mismatch
 * gives INTERNAL_ERROR. Any other docs code gives INVALID_REQUEST. Subclasses build their checks
 * from assertReadAccess and assertAppLocalEntityWriteAccess.
 */
package rallemex.iccube.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.ReasonType;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.iccube.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.iccube.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.iccube.server.gvi.request.common.GviQuery;
import rallemex.iccube.server.gvi.request.common.GviQueryContext;
import rallemex.iccube.server.gvi.request.common.GviResponse;
import rallemex.iccube.server.gvi.request.common.errors.GviException;

/**
 * A GVI query on the docs repository: the user's role must allow it before it runs; a refused right
 * answers an "access_denied" error, a failing repository request its own.
 */
public abstract class GviAbstractReportQuery extends GviQuery
{
	protected GviAbstractReportQuery(DataSourceParameters dsParameters, String id)
	{
		super(dsParameters, id);
	}

	@Override
	public GviResponse execute(GviQueryContext queryContext) throws GviException
	{
		try
		{
			// The check runs before doExecute, so a refused role never reaches the repository; its
			// exception skips the call entirely.
			assertAccessRights(queryContext.getOlapEngineRequestContext().getApplicationPermissions());
			return doExecute(queryContext);
		}
		catch (OlapRoleAuthorizationException ex)
		{
			throw new GviException(ReasonType.ACCESS_DENIED, ex.getMessage());
		}
		catch (OlapDocsErrorException ex)
		{
			// Maps the repository's error code onto a GVI reason; any code other than the two
			// named falls to INVALID_REQUEST, so it is reported as a bad request unless a case is
			// added here.
			switch (ex.getCode())
			{
				case ACCESS_DENIED:
					throw new GviException(ReasonType.ACCESS_DENIED, ex.getMessage());
				case IO_ERROR:
					throw new GviException(ReasonType.INTERNAL_ERROR, ex.getMessage());
				default:
					throw new GviException(ReasonType.INVALID_REQUEST, ex.getMessage());
			}
		}
		catch (TypeMismatchException ex)
		{
			// A TypeMismatchException raised by doExecute is reported as a server fault rather
			// than as a bad request from the client.
			throw new GviException(ReasonType.INTERNAL_ERROR, ex.getMessage());
		}
	}

	protected abstract void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException;

	protected abstract GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException;

	/**
	 * Reading the documents of the reporting needs the reporting application.
	 */
	protected void assertReadAccess(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException
	{
		if (!perms.isReportingEnabled())
			throw new OlapRoleAuthorizationException("The role may not read the reporting documents");
	}

	/**
	 * Writing a document of an application needs the editor access to its kind (themes, widget
	 * templates, localizations, data sources), and the read access too when withRead.
	 */
	protected void assertAppLocalEntityWriteAccess(OlapRoleApplicationPermissions perms, OlapDocsAppLocalEntityType type, boolean withRead) throws OlapRoleAuthorizationException
	{
		// With withRead the reporting application is checked first, so a role lacking it is
		// refused with the read message even when it is an editor of the kind.
		if (withRead)
			assertReadAccess(perms);

		final String access;
		switch (type)
		{
			case THEME:
				access = perms.getDashboardThemesJavascriptInfo();
				break;
			case WIDGET_TEMPLATE:
				access = perms.getDashboardWidgetTemplatesJavascriptInfo();
				break;
			case LOCALIZATION:
				access = perms.getDashboardLocalizationsJavascriptInfo();
				break;
			// Every kind other than theme, widget template and localization is checked against the
			// data sources access.
			default:
				access = perms.getDashboardDataSourcesJavascriptInfo();
				break;
		}
		// Only the exact EDITOR value passes; any other access value, null included, is refused,
		// and calling equals on the constant cannot throw on a null access.
		if (!OlapRoleApplicationsDefinition.EDITOR.equals(access))
			throw new OlapRoleAuthorizationException("The role may not write a " + type.caption());
	}
}
