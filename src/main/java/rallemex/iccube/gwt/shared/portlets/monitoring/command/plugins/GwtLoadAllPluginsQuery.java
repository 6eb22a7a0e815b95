package rallemex.iccube.gwt.shared.portlets.monitoring.command.plugins;

import rallemex.iccube.gwt.base.shared.comm.request.GwtQuery;

/**
 * Asks the server to load all its plug-ins.
 */
public class GwtLoadAllPluginsQuery extends GwtQuery {
}
