package rallemex.iccube.builder;

import rallemex.iccube.olap.component.context.OlapRuntimeContext;

/**
 * The context of a build: the engine context it runs in (its root file system, ...).
 */
public class OlapBuilderContext {

  private final OlapRuntimeContext engineContext;

  public OlapBuilderContext(OlapRuntimeContext engineContext) {
    this.engineContext = engineContext;
  }

  public OlapRuntimeContext getEngineContext() {
    return engineContext;
  }
}
