package rallemex.iccube.olap.eval.script;

/**
 * Information on a schema script statement, passed to the schema permissions (named in their
 * signatures only).
 */
public class OlapScriptInformation {
}
