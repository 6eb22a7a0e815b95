package rallemex.iccube.gwt.base.shared.comm.request;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * A request of the GWT (admin console) client.
 */
public abstract class GwtQuery implements Serializable {

  @Nullable
  private String clientUUID;

  @Nullable
  public String getClientUUID() {
    return clientUUID;
  }

  /**
   * True for the frequent (polling) requests.
   */
  public boolean isChatty() {
    return false;
  }
}
