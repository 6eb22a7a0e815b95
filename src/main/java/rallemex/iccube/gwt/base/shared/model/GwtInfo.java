package rallemex.iccube.gwt.base.shared.model;

import java.io.Serializable;

/**
 * The result of a GWT (admin console) request.
 */
public class GwtInfo implements Serializable {
}
