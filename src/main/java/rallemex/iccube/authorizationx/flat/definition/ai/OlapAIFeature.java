package rallemex.iccube.authorizationx.flat.definition.ai;

/**
 * Names must match the definition lines exactly, since the parser uses case-sensitive valueOf.
 */
public enum OlapAIFeature {
  Chatbot,
  MDX_IDE,
  Dashboard, // dashboard execution (no edition)
  DashboardEditor
  ;
}
