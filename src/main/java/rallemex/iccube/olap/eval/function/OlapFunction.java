package rallemex.iccube.olap.eval.function;

/**
 * A function of the engine's function registry, known by its name.
 */
public abstract class OlapFunction {

  private final String name;

  protected OlapFunction(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
