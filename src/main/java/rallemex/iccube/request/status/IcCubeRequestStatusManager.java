package rallemex.iccube.request.status;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The status of the server's latest requests by uuid (the {@value #MAX_REQUESTS} latest ones are
 * kept).
 */
public class IcCubeRequestStatusManager {

  public static final int MAX_REQUESTS = 1000;

  private final Map<String, IcCubeRequestStatus> requests = new LinkedHashMap<>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, IcCubeRequestStatus> eldest) {
      return size() > MAX_REQUESTS;
    }
  };

  /**
   * Told by whoever runs a request when it starts.
   */
  public synchronized void register(IcCubeRequestStatus request) {
    requests.put(request.getUUID(), request);
  }

  /**
   * @return null when the request is unknown or no longer kept.
   */
  @Nullable
  public synchronized IcCubeRequestStatus getRequestStatus(String uuid) {
    return requests.get(uuid);
  }
}
