package rallemex.iccube.olap.component;

import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The OLAP engine: its licence content, locale, function registry and loaded schemas.
 */
public class OlapEngineComponent {

  private final OlapLixContent lixContent;
  private final Locale locale;

  private final List<OlapFunction> functions = new CopyOnWriteArrayList<>();
  private final OlapSchemaManager schemaManager = new OlapSchemaManager();

  public OlapEngineComponent(OlapLixContent lixContent, Locale locale) {
    this.lixContent = lixContent;
    this.locale = locale;
  }

  public OlapLixContent getLixContent() {
    return lixContent;
  }

  public Locale getLocale() {
    return locale;
  }

  /**
   * Called once a hot-deployed licence adds real time (the licence content already says so); the
   * real-time loading itself is not part of this build.
   */
  public void upgradeToRealTime() {
    OlapLoggers.SERVER.info("[license] the engine is upgraded to real time");
  }

  /**
   * Unloads the schemas.
   */
  public void shutdownNow(boolean wait) {
    schemaManager.getLoadedSchemas().clear();
  }

  /**
   * Adds a function to the engine's function registry (e.g. a plug-in's Java function).
   */
  public void registerFunction(OlapFunction function) {
    functions.add(function);
  }

  /**
   * The functions of the registry, in the order registered (overloads share a name).
   */
  public Collection<OlapFunction> getAllFunctions() {
    return Collections.unmodifiableList(functions);
  }

  /**
   * The loaded schemas by name.
   */
  public Map<String, OlapSchema> getLoadedSchemas() {
    return schemaManager.getLoadedSchemas();
  }

  /**
   * Loads the schemas (the tests and tries load them through it).
   */
  public OlapSchemaManager getSchemaManager() {
    return schemaManager;
  }
}
