package rallemex.iccube.server.configuration.ai;

/**
 * The AI settings of the server.
 */
public class IcCubeAIConfiguration {
}
