package rallemex.iccube.request.status;

/**
 * A request the server ran (or runs), known by its uuid.
 */
public class IcCubeRequestStatus {

  private final String uuid;

  public IcCubeRequestStatus(String uuid) {
    this.uuid = uuid;
  }

  public String getUUID() {
    return uuid;
  }
}
