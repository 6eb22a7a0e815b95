package rallemex.iccube.notification;

/**
 * Told whether a notification has been delivered.
 */
public interface IOlapNotificationListener {

  void onNotified();

  void onFinally();
}
