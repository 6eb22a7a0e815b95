package rallemex.iccube.notification;

import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.Date;

/**
 * Notifies the administrators of the server's events; this service notifies through the server log.
 */
public class OlapNotificationService {

  private volatile boolean stopped;

  public void onLicenseExpiryWarning(IOlapNotificationListener listener, Date expiryDate) {
    try {
      if (notify("the license expires on " + expiryDate)) {
        listener.onNotified();
      }
    } finally {
      listener.onFinally();
    }
  }

  public void onInternalError(String message) {
    notify("internal error : " + message);
  }

  /**
   * @return false once stopped (nothing is notified).
   */
  private boolean notify(String message) {
    if (stopped) {
      return false;
    }
    OlapLoggers.SERVER.warn("[notification] " + message);
    return true;
  }

  public void stop() {
    stopped = true;
  }
}
