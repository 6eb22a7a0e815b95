package rallemex.iccube.olap.component;

import rallemex.iccube.info.OlapLixContent;

import java.util.Locale;

/**
 * The OLAP engine: its licence content and locale.
 */
public class OlapEngineComponent {

  private final OlapLixContent lixContent;
  private final Locale locale;

  private volatile boolean realTime;
  private volatile boolean shutdown;

  public OlapEngineComponent(OlapLixContent lixContent, Locale locale) {
    this.lixContent = lixContent;
    this.locale = locale;
    this.realTime = lixContent.isRealTimeAvailable();
  }

  public OlapLixContent getLixContent() {
    return lixContent;
  }

  public Locale getLocale() {
    return locale;
  }

  public boolean isRealTime() {
    return realTime;
  }

  /**
   * Called once a hot-deployed licence adds real time.
   */
  public void upgradeToRealTime() {
    realTime = true;
  }

  public boolean isShutdown() {
    return shutdown;
  }

  public void shutdownNow(boolean wait) {
    shutdown = true;
  }
}
