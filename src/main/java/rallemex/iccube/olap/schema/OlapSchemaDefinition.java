package rallemex.iccube.olap.schema;

import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.iccube.builder.excel.datasource.OlapBuilderExcelDataSource;
import rallemex.iccube.enums.OlapAggregationType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A schema definition file of the cubes directory (root {@code <schema name="..">}): its data
 * sources ({@code <excelDS>}), the translations of its entities by unique name, and its cubes. A
 * cube's dimensions read their members from the columns of a data source's table (one column a
 * level); its measure groups name a fact table, the dimensions the facts are linked to and the
 * measures on the table's columns.
 */
@XmlRootElement(name = "schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapSchemaDefinition {

  @XmlAttribute(required = true)
  String name;
  @XmlElement(name = "excelDS")
  List<OlapBuilderExcelDataSource> dataSources = new ArrayList<>();
  @XmlElement(name = "translation")
  List<Translation> translations = new ArrayList<>();
  @XmlElement(name = "cube")
  List<Cube> cubes = new ArrayList<>();

  /**
   * The caption and description of an entity in a locale, e.g. {@code <translation locale="fr"
   * uniqueName="[Measures].[Amount]" caption="Montant"/>}; a measure group's unique name is
   * "[cube].[measure group]".
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Translation {
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
    Locale locale;
    @XmlAttribute(required = true)
    String uniqueName;
    @XmlAttribute
    @Nullable
    String caption;
    @XmlAttribute
    @Nullable
    String description;
  }

  /**
   * A dimension or measure group: its name and the table (e.g. an Excel sheet) of a data source of
   * the schema it reads.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Table {
    @XmlAttribute(required = true)
    String name;
    @XmlAttribute(required = true)
    String dataSource;
    @XmlAttribute(required = true)
    String table;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Cube {
    @XmlAttribute(required = true)
    String name;
    @XmlElement(name = "dimension")
    List<Dimension> dimensions = new ArrayList<>();
    @XmlElement(name = "measureGroup")
    List<MeasureGroup> measureGroups = new ArrayList<>();
  }

  /**
   * Each row of the table gives a member of each level of each hierarchy (the first hierarchy is
   * the dimension's base one).
   */
  public static class Dimension extends Table {
    @XmlElement(name = "hierarchy")
    List<Hierarchy> hierarchies = new ArrayList<>();
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Hierarchy {
    @XmlAttribute(required = true)
    String name;
    /**
     * With an all level and member on top (default).
     */
    @XmlAttribute
    boolean hasAll = true;
    @XmlElement(name = "level")
    List<Level> levels = new ArrayList<>();
  }

  /**
   * The members of a level are the distinct values of its column under each member of the level
   * above (a row with no value stops there).
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Level {
    @XmlAttribute(required = true)
    String name;
    @XmlAttribute(required = true)
    String column;
  }

  /**
   * The facts of the table are not loaded: only its columns are read.
   */
  public static class MeasureGroup extends Table {
    @XmlElement(name = "link")
    List<Link> links = new ArrayList<>();
    @XmlElement(name = "measure")
    List<Measure> measures = new ArrayList<>();
  }

  /**
   * The fact column that indexes the facts by a dimension of the cube.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Link {
    @XmlAttribute(required = true)
    String dimension;
    @XmlAttribute(required = true)
    String column;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Measure {
    @XmlAttribute(required = true)
    String name;
    @XmlAttribute(required = true)
    String column;
    @XmlAttribute
    OlapAggregationType aggregation = OlapAggregationType.SUM;
  }
}
