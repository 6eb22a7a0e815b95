/*
 * Parses a schema definition file with JAXB, then builds the schema in a separate builder that
 * shares one connection pool, closed once the build ends. The builder fills the schema in order:
 * data sources, schema captions, then for each cube its dimensions (hierarchies, then members read
 * from table rows) and its measure groups (links, then measures). Any failure, whether reading or
 * building, is thrown as a CdException. A schema is stored by name in the manager's map only after
 * its build completes.
 */
package rallemex.iccube.olap.schema;

import rallemex.common.exception.CdException;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapCubeDataType;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the schemas and holds the loaded ones by name. Loading reads a schema definition file
 * ({@link OlapSchemaDefinition}), reads the rows of its dimension tables through the data sources'
 * row readers and builds the schema's cubes, dimensions, hierarchies, levels, members and measures.
 * Of a fact table only the columns are read: the facts are not loaded in this build.
 */
public class OlapSchemaManager {

  /**
   * A ConcurrentHashMap, so a reader sees an entry either before or after a load replaces it.
   */
  private final Map<String, OlapSchema> loadedSchemas = new ConcurrentHashMap<>();

  /**
   * The live map is returned, so changes made through it affect the manager.
   */
  public Map<String, OlapSchema> getLoadedSchemas() {
    return loadedSchemas;
  }

  /**
   * Loads a schema file of the cubes directory (a name starting with "/" is a path from the data
   * directory); the schema replaces the loaded one of the same name.
   *
   * @throws CdException when the file cannot be read or does not match its data (unknown data
   *                     source, table, column or dimension).
   */
  public OlapSchema load(OlapRuntimeContext context, String fileName) throws CdException {
    final OlapFileSystem fs = context.getRootFileSystem();
    final OlapSchemaDefinition definition;
    // The file system resolves the name against the cubes location; try-with-resources closes the
    // stream before building starts.
    try (InputStream in = fs.create(fs.evalPropertyForCubesLocation(fileName)).createInputStream()) {
      definition = (OlapSchemaDefinition) JAXBContext.newInstance(OlapSchemaDefinition.class).createUnmarshaller().unmarshal(in);
    } catch (IOException | JAXBException | RuntimeException ex) {
      throw new CdException("[schema] cannot read the schema file [" + fileName + "]: " + ex, ex);
    }
    final OlapSchema schema;
    // The pool is closed whether the build succeeds or throws, releasing the connections used to
    // discover tables and read rows.
    try (OlapBuilderConnectionPool pool = new OlapBuilderConnectionPool()) {
      schema = new Build(context, pool, definition).schema();
    } catch (RuntimeException ex) {
      throw new CdException("[schema] cannot load the schema [" + definition.name + "]: " + ex.getMessage(), ex);
    }
    // Reached only after a complete build, so a failed load leaves any previous schema of that
    // name in place.
    loadedSchemas.put(schema.getName(), schema);
    OlapLoggers.BUILDER.info("[schema] [" + schema.getName() + "] loaded from [" + fileName + "]");
    return schema;
  }

  /**
   * The building of one schema from its definition.
   */
  private static class Build {

    private final OlapRuntimeContext context;
    private final OlapBuilderConnectionPool pool;
    private final OlapSchemaDefinition definition;
    private final OlapSchema schema;
    /**
     * A single naming context serves every unique name computed in the build, so translation
     * matching and member unique names use the same names.
     */
    private final OlapNameContext names = new OlapNameContext();

    Build(OlapRuntimeContext context, OlapBuilderConnectionPool pool, OlapSchemaDefinition definition) {
      this.context = context;
      this.pool = pool;
      this.definition = definition;
      this.schema = new OlapSchema(definition.name);
    }

    OlapSchema schema() {
      // Data sources go in first because table() looks them up on the schema by name.
      schema.getDataSources().addAll(definition.dataSources);
      for (OlapSchemaDefinition.Translation translation : definition.translations) {
        // Only captions reach the schema-level localization; descriptions reach entities only
        // through localize.
        if (translation.caption != null) {
          schema.getLocalization().putCaption(translation.locale, translation.uniqueName, translation.caption);
        }
      }
      for (OlapSchemaDefinition.Cube cubeDef : definition.cubes) {
        final OlapCube cube = localize(new OlapCube(schema, cubeDef.name));
        // Not reset per dimension, so hierarchy indexes are unique within the cube: two dimensions
        // with 2 and 1 hierarchies get 1, 2 and 3.
        int hierarchyIndex = 1;
        for (OlapSchemaDefinition.Dimension dimensionDef : cubeDef.dimensions) {
          // its index follows the measures' (0); a dimension read from a table indexes facts
          final OlapDimension dimension = localize(new OlapDimension(dimensionDef.name, cube.getDimensions().size() + 1, true, false));
          // Its index was taken from the size before this add, so the first dimension gets 1 and
          // the second 2.
          cube.getDimensions().add(dimension);
          for (OlapSchemaDefinition.Hierarchy hierarchyDef : dimensionDef.hierarchies) {
            // The third argument is true only while the dimension's hierarchy list is empty, i.e.
            // for its first hierarchy. The returned value is not kept: loadMembers reaches
            // hierarchies by position through dimension.getHierarchies().
            localize(new OlapHierarchy(dimension, hierarchyDef.name, dimension.getHierarchies().isEmpty(), hierarchyIndex++));
          }
          // Called after every hierarchy of the dimension exists, since loadMembers indexes them
          // by position.
          loadMembers(dimensionDef, dimension);
        }
        for (OlapSchemaDefinition.MeasureGroup groupDef : cubeDef.measureGroups) {
          final OlapFactMeasureGroupBaseManager group = new OlapFactMeasureGroupBaseManager(groupDef.name);
          cube.getFactManagers().add(group);
          final OlapBuilderBaseDataTable<?> facts = table(groupDef);
          for (OlapSchemaDefinition.Link link : groupDef.links) {
            // The link column is only checked to exist; a missing one throws.
            column(facts, link.column);
            // Matched by plain name among this cube's dimensions only; no match throws, and load
            // wraps it.
            group.getIndexedDimensions().add(cube.getDimensions().stream().filter(dimension -> dimension.getNameX().equals(link.dimension)).findFirst()
                .orElseThrow(() -> new CdRuntimeException("the cube [" + cube.getNameX() + "] has no dimension [" + link.dimension + "]")));
          }
          for (OlapSchemaDefinition.Measure measureDef : groupDef.measures) {
            // The measure's data type is derived from the column type found by discovery.
            final OlapBuilderInputType type = column(facts, measureDef.column).getType();
            localize(new OlapMeasureMember(cube, group, measureDef.name, dataType(measureDef.aggregation, type), measureDef.aggregation));
          }
        }
      }
      // One instant serves as both refresh and data-update time.
      final Date now = new Date();
      schema.setRefreshed(now, now);
      return schema;
    }

    /**
     * Reads the rows of the dimension's table: each row gives a member of each level of each
     * hierarchy, under the member of the level above.
     */
    private void loadMembers(OlapSchemaDefinition.Dimension dimensionDef, OlapDimension dimension) {
      // Each call discovers the table again, even when several dimensions read the same one.
      final OlapBuilderBaseDataTable<?> table = table(dimensionDef);
      // Parallel lists indexed by hierarchy position: its levels, their columns, and the members
      // keyed by their path of keys.
      final List<List<OlapLevel>> levels = new ArrayList<>();
      final List<List<IOlapBuilderDataColumnDef>> columns = new ArrayList<>();
      final List<Map<List<Object>, OlapMember>> members = new ArrayList<>();
      for (int hh = 0; hh < dimensionDef.hierarchies.size(); hh++) {
        final OlapHierarchy hierarchy = dimension.getHierarchies().get(hh);
        final String uniqueName = hierarchy.getUniqueName(names);
        // With hasAll, an "(All)" level holds one member, e.g. "[Time].[Calendar].[All]"; that
        // level is not in levels, so rows never add to it, and the default member is passed as
        // null.
        if (dimensionDef.hierarchies.get(hh).hasAll) {
          final OlapLevel allLevel = new OlapLevel(hierarchy, "(All)", true, OlapBuilderInputType.STRING);
          final OlapMember all = new OlapMember(allLevel, "All", uniqueName + ".[All]");
          allLevel.getMembers().add(all);
          hierarchy.setAllAndDefaultMembers(all, null);
        }
        levels.add(new ArrayList<>());
        columns.add(new ArrayList<>());
        // Keyed by the full key path from the top level, so one value under two parents gives two
        // members: [France, Paris] and [USA, Paris].
        members.add(new HashMap<>());
        for (OlapSchemaDefinition.Level levelDef : dimensionDef.hierarchies.get(hh).levels) {
          final IOlapBuilderDataColumnDef column = column(table, levelDef.column);
          columns.get(hh).add(column);
          levels.get(hh).add(localize(new OlapLevel(hierarchy, levelDef.name, false, column.getType())));
        }
      }
      final IOlapBuilderTableRowReader<?> reader = table.createFullTableRowReader(new OlapBuilderContext(context), pool, 0);
      long rowCount = 0;
      try {
        // init runs inside the try so that done is called even when init throws.
        reader.init();
        for (IOlapBuilderTableRow row = reader.nextRow(); row != null; row = reader.nextRow()) {
          // Counts every row, including rows that add no new member.
          rowCount++;
          for (int hh = 0; hh < levels.size(); hh++) {
            // Path and unique name restart for each hierarchy of each row.
            final List<Object> path = new ArrayList<>();
            String uniqueName = dimension.getHierarchies().get(hh).getUniqueName(names);
            for (int ll = 0; ll < levels.get(hh).size(); ll++) {
              final Object key = row.getJavaNativeDataValue(columns.get(hh).get(ll));
              // A null key ends this hierarchy for the row: a row with France and no city adds
              // only France.
              if (key == null) {
                break;
              }
              path.add(key);
              // Each level appends its escaped key: under "[Geography].[Geo]", France then Paris
              // gives "[Geography].[Geo].&[France].&[Paris]".
              uniqueName += ".&[" + CdMdxUtils.escape(String.valueOf(key)) + "]";
              // Only the first row reaching a path creates its member, so members keep their order
              // of first appearance.
              if (!members.get(hh).containsKey(path)) {
                final OlapLevel level = levels.get(hh).get(ll);
                final OlapMember member = new OlapMember(level, String.valueOf(key), uniqueName);
                level.getMembers().add(member);
                // A copy is stored because path keeps growing in this loop; storing the live list
                // would change the key after insertion and break later lookups.
                members.get(hh).put(new ArrayList<>(path), member);
              }
            }
          }
        }
      } finally {
        reader.done();
      }
      // The stored count is the number of table rows read, not the number of members.
      dimension.setRowCount(rowCount);
    }

    /**
     * The table of a data source of the schema, with its columns discovered.
     */
    private OlapBuilderBaseDataTable<?> table(OlapSchemaDefinition.Table tableDef) {
      // The first data source with a matching name wins; an unknown name throws, naming the
      // dimension or measure group.
      final OlapBuilderBaseDataSource<?> dataSource = schema.getDataSources().stream().filter(ds -> ds.getName().equals(tableDef.dataSource)).findFirst()
          .orElseThrow(() -> new CdRuntimeException("[" + tableDef.name + "] unknown data source [" + tableDef.dataSource + "]"));
      return discover(dataSource, tableDef.table);
    }

    private <C extends IOlapBuilderConnection> OlapBuilderBaseDataTable<C> discover(OlapBuilderBaseDataSource<C> dataSource, String tableName) {
      final OlapBuilderBaseDataTable<C> table = dataSource.createEmptyDiscoverTable(tableName);
      table.setDataSource(dataSource);
      // The connection serves discovery only and is released in finally, even when discovery
      // throws.
      final C connection = pool.acquire(context, dataSource);
      try {
        final OlapBuilderErrorManager errors = new OlapBuilderErrorManager();
        table.discoverAllColumns(context, connection, errors);
        // Discovery errors are logged as warnings, not thrown; a column that failed to be
        // discovered then makes column() throw.
        for (OlapBuilderErrorException error : errors.getErrors()) {
          OlapLoggers.BUILDER.warn("[schema] [" + schema.getName() + "] table [" + tableName + "]: " + error.getMessage());
        }
      } finally {
        pool.release(dataSource, connection);
      }
      return table;
    }

    private static IOlapBuilderDataColumnDef column(OlapBuilderBaseDataTable<?> table, String name) {
      // Only selected columns are searched; a missing one throws with the table and column names.
      final IOlapBuilderDataColumnDef column = table.lookupSelectedColumn(name);
      if (column == null) {
        throw new CdRuntimeException("the table [" + table.getName() + "] has no column [" + name + "]");
      }
      return column;
    }

    private static OlapCubeDataType dataType(OlapAggregationType aggregation, OlapBuilderInputType columnType) {
      // COUNT and DISTINCT_COUNT are numeric whatever the column, e.g. a count over a string
      // column; other aggregations follow the column type.
      if (aggregation == OlapAggregationType.COUNT || aggregation == OlapAggregationType.DISTINCT_COUNT) {
        return OlapCubeDataType.NUMERIC;
      }
      return switch (columnType) {
        case INTEGER, DOUBLE -> OlapCubeDataType.NUMERIC;
        case STRING -> OlapCubeDataType.STRING;
        case DATE, DATETIME -> OlapCubeDataType.DATE;
        case BOOLEAN -> OlapCubeDataType.BOOLEAN;
      };
    }

    /**
     * Gives the entity the captions and descriptions translated for its unique name.
     */
    private <E extends OlapEntity> E localize(E entity) {
      // Every translation is scanned for each entity; when several match the same locale, the
      // later one overwrites the earlier in the entity's maps.
      for (OlapSchemaDefinition.Translation translation : definition.translations) {
        if (translation.uniqueName.equals(entity.getUniqueName(names))) {
          if (translation.caption != null) {
            entity.getCaptions().put(translation.locale, translation.caption);
          }
          if (translation.description != null) {
            entity.getDescriptions().put(translation.locale, translation.description);
          }
        }
      }
      return entity;
    }
  }
}
