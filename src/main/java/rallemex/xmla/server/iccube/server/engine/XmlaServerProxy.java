package rallemex.xmla.server.iccube.server.engine;

/**
 * The XMLA server of the engine (named in signatures only).
 */
public class XmlaServerProxy {
}
