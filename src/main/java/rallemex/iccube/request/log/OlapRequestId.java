/*
 * Ids are made only through next, which draws from one counter shared by every request type, so
 * the numbers rise across GWT, UX and GVI alike.
 */
package rallemex.iccube.request.log;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Identifies a request: its type, a number unique within the server's run and the client's id.
 */
public class OlapRequestId {

  /**
   * The counter starts at zero, so the first id is numbered 1, and incrementAndGet keeps the
   * numbers distinct across threads.
   */
  private static final AtomicLong COUNTER = new AtomicLong();

  private final OlapRequestType type;
  private final long number;
  @Nullable
  private final String clientUUID;

  private OlapRequestId(OlapRequestType type, long number, @Nullable String clientUUID) {
    this.type = type;
    this.number = number;
    this.clientUUID = clientUUID;
  }

  public static OlapRequestId next(OlapRequestType type, @Nullable String clientUUID) {
    return new OlapRequestId(type, COUNTER.incrementAndGet(), clientUUID);
  }

  @Override
  public String toString() {
    // e.g. type GVI, number 42 and client id abc give "GVI-42 (abc)"; without a client id the text
    // is just "GVI-42".
    return type + "-" + number + (clientUUID != null ? " (" + clientUUID + ")" : "");
  }
}
