package rallemex.iccube.olap.component.naming;

/**
 * The naming of a request, before the permissions of the user's role narrow it.
 */
public class OlapRequestNamesContext extends OlapNameContext {
}
