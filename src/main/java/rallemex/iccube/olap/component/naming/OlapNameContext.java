package rallemex.iccube.olap.component.naming;

/**
 * How the entities of a schema are named to a user (their names, unique names and captions).
 */
public class OlapNameContext {
}
