/*
 * Models one cube of a schema and lists its measures dimension, other dimensions, measure group
 * managers and calculated members. Building a cube adds it to its schema's cube list, and the
 * dimension and manager lists are returned live, so loading code fills them after construction.
 * getDimensionsMeta joins the dimensions with the managers that index them and captions each group
 * through the schema's localization, falling back to the group name.
 */
package rallemex.iccube.olap.cube;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionMeta;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A cube of a loaded schema: its measures, dimensions, measure groups and calculated members.
 */
public class OlapCube extends OlapEntity {

  private final OlapSchema schema;
  private final OlapMeasuresDimension measuresDimension;
  private final List<OlapDimension> dimensions = new ArrayList<>();
  private final List<OlapFactMeasureGroupBaseManager> factManagers = new ArrayList<>();
  private final OlapCalculatedMemberManager calcMemberManager = new OlapCalculatedMemberManager();

  public OlapCube(OlapSchema schema, String name) {
    // The unique name is the escaped name in brackets, e.g. "[Sales]" for the cube Sales.
    super(name, "[" + CdMdxUtils.escape(name) + "]");
    this.schema = schema;
    // Each cube gets its own measures dimension; measures join it when they are constructed.
    this.measuresDimension = new OlapMeasuresDimension();
    // Side effect: the cube is registered in its schema on construction, so constructing one twice
    // adds two entries.
    schema.getCubes().add(this);
  }

  public OlapSchema getSchema() {
    return schema;
  }

  public OlapMeasuresDimension getMeasuresDimension() {
    return measuresDimension;
  }

  /**
   * The dimensions, the measures dimension aside.
   */
  public List<OlapDimension> getDimensions() {
    // The live list, not a copy: adding to it changes the cube.
    return dimensions;
  }

  public List<OlapFactMeasureGroupBaseManager> getFactManagers() {
    return factManagers;
  }

  /**
   * The manager of the measure group; IllegalArgumentException when the cube has none of that
   * name.
   */
  public OlapFactMeasureGroupBaseManager getFactManager(String measureGroupName) {
    // A linear scan with case-sensitive equals; with duplicate names the first manager in list
    // order wins.
    for (OlapFactMeasureGroupBaseManager manager : factManagers) {
      if (manager.getMeasureGroupName().equals(measureGroupName)) {
        return manager;
      }
    }
    throw new IllegalArgumentException("the cube [" + getNameX() + "] has no measure group [" + measureGroupName + "]");
  }

  public OlapCalculatedMemberManager getCalcMemberManager() {
    return calcMemberManager;
  }

  public List<OlapMember> getCalcMembers() {
    // A null filter asks for every calculated member.
    return calcMemberManager.getVisibleCalculatedMembers(null);
  }

  /**
   * Each dimension with the measure groups it indexes (names and captions in the locale).
   */
  public List<OlapDimensionMeta> getDimensionsMeta(Locale locale, IOlapCubePermission cubePermission, IOlapDimensionsPermission dimensionsPermission) {
    List<OlapDimensionMeta> metas = new ArrayList<>();
    // Every dimension yields one meta, in list order, even one no group indexes (then both lists
    // are empty).
    for (OlapDimension dimension : dimensions) {
      List<String> names = new ArrayList<>();
      List<String> captions = new ArrayList<>();
      for (OlapFactMeasureGroupBaseManager manager : factManagers) {
        if (manager.getIndexedDimensions().contains(dimension)) {
          String caption = schema.getLocalization().getMeasureGroupCaption(locale, this, manager.getMeasureGroupName());
          names.add(manager.getMeasureGroupName());
          // Names and captions stay aligned by index; e.g. Time indexed by Sales (captioned
          // Ventes) and Stock (no caption) gives names [Sales, Stock] and captions [Ventes,
          // Stock].
          captions.add(caption != null ? caption : manager.getMeasureGroupName());
        }
      }
      metas.add(new OlapDimensionMeta(dimension, names, captions));
    }
    return metas;
  }
}
