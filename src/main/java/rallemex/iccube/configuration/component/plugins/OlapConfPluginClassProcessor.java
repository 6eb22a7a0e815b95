package rallemex.iccube.configuration.component.plugins;

/**
 * Finds the classes of a kind of plug-in (named in signatures only).
 */
public class OlapConfPluginClassProcessor {
}
