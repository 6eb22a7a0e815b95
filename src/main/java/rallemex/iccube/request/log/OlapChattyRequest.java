package rallemex.iccube.request.log;

/**
 * Whether a request is one of the frequent (polling) ones that are logged only when asked for.
 */
public enum OlapChattyRequest {
  CHATTY,
  NOT_CHATTY
}
