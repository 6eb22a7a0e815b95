package rallemex.iccube.request.status;

/**
 * A request the server ran (or runs): its uuid and what it does.
 */
public class IcCubeRequestStatus {

  private final String uuid;
  private final String description;

  public IcCubeRequestStatus(String uuid, String description) {
    this.uuid = uuid;
    this.description = description;
  }

  public String getUUID() {
    return uuid;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return uuid + " " + description;
  }
}
