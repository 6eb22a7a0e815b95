package rallemex.iccube.olap.schema;

import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.eval.set.OlapSetInfoEx;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A loaded schema: its data sources, cubes and localization, as its loading fills them.
 */
public class OlapSchema {

  private final String name;
  private final DefinitionFactory definitionFactory = new DefinitionFactory();
  private final OlapSchemaLocalization localization = new OlapSchemaLocalization();
  private final OlapCalculatedMemberManager calcMemberManager = new OlapCalculatedMemberManager();
  private final List<OlapCube> cubes = new ArrayList<>();
  private final List<OlapBuilderBaseDataSource<?>> dataSources = new ArrayList<>();
  @Nullable
  private volatile Date lastRefreshTime;
  @Nullable
  private volatile Date lastDataUpdatedTime;

  public OlapSchema(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public DefinitionFactory getDefinitionFactory() {
    return definitionFactory;
  }

  public OlapSchemaLocalization getLocalization() {
    return localization;
  }

  public OlapCalculatedMemberManager getCalcMemberManager() {
    return calcMemberManager;
  }

  /**
   * The cubes in their definition order.
   */
  public List<OlapCube> getCubes() {
    return cubes;
  }

  public List<OlapBuilderBaseDataSource<?>> getDataSources() {
    return dataSources;
  }

  /**
   * The cube of that name; null when there is none.
   */
  @Nullable
  public OlapCube lookupCubeByName(IOlapSchemaPermission permission, OlapRequestNamesContext nameContext, String cubeName) {
    for (OlapCube cube : cubes) {
      if (cube.getName(permission.getDimensionsPermissions(cube).getNamingContext(nameContext)).equals(cubeName)) {
        return cube;
      }
    }
    return null;
  }

  /**
   * The sets declared on the schema: none, the schemas of this build declare none (there is no MDX
   * evaluator to compute them).
   */
  public List<OlapSetDeclaration> getSetDeclarations(IOlapSchemaPermission permission) {
    return List.of();
  }

  /**
   * What is known of the set once evaluated (size, dimensionality): nothing, no set is evaluated in
   * this build (no MDX evaluator).
   */
  @Nullable
  public OlapSetInfoEx getSetInfoEx(OlapNameContext nameContext, IOlapSchemaPermission permission, OlapSetDeclaration set) {
    return null;
  }

  @Nullable
  public Date getNullableLastRefreshTime() {
    return lastRefreshTime;
  }

  @Nullable
  public Date getNullableLastDataUpdatedTime() {
    return lastDataUpdatedTime;
  }

  /**
   * Called once the schema has been (re)loaded, and once its data has been updated.
   */
  public void setRefreshed(Date refreshTime, Date dataUpdatedTime) {
    this.lastRefreshTime = refreshTime;
    this.lastDataUpdatedTime = dataUpdatedTime;
  }

  /**
   * The settings of the schema's definition that its entities follow.
   */
  public static class DefinitionFactory {

    /**
     * The unique names of hierarchies are written with their dimension's, e.g. "[Time].[Calendar]".
     */
    public OlapBuilderHierarchyUniqueNameStyle getHierarchyUniqueNameStyle() {
      return OlapBuilderHierarchyUniqueNameStyle.DIMENSION_HIERARCHY;
    }
  }
}
