/*
 * Bundles a request's id with whether it is chatty and its verbosity, all fixed at construction.
 */
package rallemex.iccube.request.log;

/**
 * A request as it is tracked and logged.
 */
public class OlapRequestInfo {

  private final OlapRequestId requestId;
  private final OlapChattyRequest chatty;
  private final OlapRequestVerbosity verbosity;

  public OlapRequestInfo(OlapRequestId requestId, OlapChattyRequest chatty, OlapRequestVerbosity verbosity) {
    this.requestId = requestId;
    this.chatty = chatty;
    this.verbosity = verbosity;
  }

  public OlapRequestId getRequestId() {
    return requestId;
  }

  public boolean isChatty() {
    // Only CHATTY counts as chatty; NOT_CHATTY and null both give false.
    return chatty == OlapChattyRequest.CHATTY;
  }
}
