package rallemex.iccube.request.log;

/**
 * The kinds of request an id is tagged with; the name prefixes the id's text.
 */
public enum OlapRequestType {
  GWT,
  UX,
  GVI
}
