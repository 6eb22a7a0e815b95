package rallemex.iccube.gwt.base.shared.comm;

import rallemex.iccube.gwt.base.shared.model.GwtInfo;

import java.io.Serializable;

/**
 * The reply to a GWT (admin console) request (named in signatures only).
 */
public class GwtReply<T extends GwtInfo> implements Serializable {
}
