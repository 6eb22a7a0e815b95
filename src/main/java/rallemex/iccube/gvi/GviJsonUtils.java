/*
 * Builds JSON text pieces and lists of name/value string pairs that describe a query result for
 * the visualization data source output. key(), str() and strs() quote single strings and string
 * lists. One asCustomTableProperties overload collects properties for a drillthrough collection.
 * The other does so for an MDX select, combining result-store info, axis and slicer hierarchies,
 * and a capped array of the filter-by tuples. Every value in the pairs is a string, so numbers and
 * booleans are turned into text before they are stored.
 */
package rallemex.iccube.gvi;

import com.google.visualization.datasource.render.EscapeUtil;

import rallemex.common.collection.CdStrPair;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class GviJsonUtils
{
 /**
  * Global, mutable switch: when false, executionTimeMS is left out of the MDX query properties.
  */
 public static boolean
   WITH_EXECUTION_TIME_MS = true
 ;

 /**
  * Wraps the value in double quotes without escaping, so the result is valid JSON only for text
  * with no quote, backslash or control character.
  */
 public static String key(String value)
 {
  return "\"" + value + "\"";
 }

 /**
  * Unlike key(), runs the value through the visualization library's JSON escaping before quoting
  * it.
  */
 public static String str(@Nullable String value)
 {
  return "\"" + EscapeUtil.jsonEscape(value) + "\"";
 }

 /**
  * Produces a JSON array of escaped strings: a list holding a and b gives ["a","b"], and an empty
  * list gives [].
  */
 public static String strs(List<String> values)
 {
  StringBuilder sb = new StringBuilder();
  sb.append("[");
  for (int idx = 0; idx < values.size(); idx++)
  {
   if (idx > 0) sb.append(",");
   sb.append(str(values.get(idx)));
  }
  sb.append("]");
  return sb.toString();
 }

 public static List<CdStrPair> asCustomTableProperties(OlapNameContext nameContext, OlapDrillthroughCollection collection)
 {
  List<CdStrPair> properties = new ArrayList<>();
  properties.add(new CdStrPair("isTruncated", "" + collection.isTruncated()));
  properties.add(new CdStrPair("actualCollectedRowsCount", "" + collection.getActualCollectedRowsCount()));
  properties.add(new CdStrPair("drillthroughRowsCount", "" + collection.getDrillthroughRowsCount()));
  return properties;
 }

 public static List<CdStrPair> asCustomTableProperties(OlapNameContext nameContext, MdxSelectQueryInfo queryInfo, GviMdxQueryMetaInformation metaInformation)
 {
  List<CdStrPair> properties = new ArrayList<>();
  OlapResultStoreInformation info = metaInformation.getInfo();
  // Result-store properties, when present, are added first, so they come before every fixed
  // property in the list.
  if (info != null) info.createQueryProperties(properties);
  Long dataTimestamp = metaInformation.getDataTimestamp();
  // dataTimestamp is left out, not written as null, when it is unknown.
  if (dataTimestamp != null) properties.add(new CdStrPair("dataTimestamp", String.valueOf(dataTimestamp)));
  properties.add(new CdStrPair("hierarchyUniqueNameStyle", metaInformation.getHierarchyUniqueNameStyle()));
  properties.add(new CdStrPair("specifiedAxisCount", "" + (queryInfo.getSpecifiedAxisCount())));
  properties.add(new CdStrPair("schemaName", metaInformation.getSchemaName()));
  properties.add(new CdStrPair("cubeName", metaInformation.getCubeName()));
  properties.add(new CdStrPair("nonEmptyAxis0", String.valueOf(metaInformation.isNonEmptyAxis0())));
  properties.add(new CdStrPair("nonEmptyAxis1", String.valueOf(metaInformation.isNonEmptyAxis1())));
  properties.add(new CdStrPair("nonEmptyAxis2", String.valueOf(metaInformation.isNonEmptyAxis2())));
  // Hierarchy lists are stored as JSON array text built by strs(), not as separate pairs.
  properties.add(new CdStrPair("axis0hierarchies", strs(metaInformation.getAxis0hierarchies())));
  properties.add(new CdStrPair("axis1hierarchies", strs(metaInformation.getAxis1hierarchies())));
  properties.add(new CdStrPair("axis2hierarchies", strs(metaInformation.getAxis2hierarchies())));
  properties.add(new CdStrPair("slicerHierarchies", strs(metaInformation.getSlicerHierarchies())));
  if (metaInformation.isMarkedForDrilldownStop()) properties.add(new CdStrPair("drilldownStop", "true"));
  if (WITH_EXECUTION_TIME_MS) properties.add(new CdStrPair("executionTimeMS", "" + (metaInformation.getExecutionTimeMS())));
  List<OlapTupleSet<? extends OlapTuple>> filterByInfo = metaInformation.getFilterByInfo();
  // Budget for the filter-by output: it drops by one per tuple written, and both loops stop once
  // it falls below zero, so at most 101 tuples appear across all sets. For example, sets of 80 and
  // 50 tuples yield 80 and 21.
  int outputCount = 100;
  StringBuilder filterByInfoAsJsonArray = new StringBuilder();
  filterByInfoAsJsonArray.append("[");
  // The outer check stops new sets once the budget is spent, so no empty set brackets follow the
  // cap.
  for (int ii = 0; ii < filterByInfo.size() && outputCount > -1; ii++)
  {
   if (ii > 0) filterByInfoAsJsonArray.append(",");
   OlapTupleSet<? extends OlapTuple> tupleSet = filterByInfo.get(ii);
   filterByInfoAsJsonArray.append("[");
   OlapIterator<? extends OlapTuple> tuples = tupleSet.getIterator(false);
   boolean comma = false;
   // The iterator is reset before the walk so that each set is read from its first tuple.
   tuples.reset();
   // next() runs before the budget test, so when the cap is hit one more tuple is fetched from the
   // iterator but not written.
   for (OlapTuple tuple; (tuple = tuples.next()) != null && outputCount > -1; /* on */)
   {
    if (comma) filterByInfoAsJsonArray.append(",");
    comma = true;
    filterByInfoAsJsonArray.append("[");
    for (int mm = 0; mm < tuple.getMemberCount(); mm++)
    {
     if (mm > 0) filterByInfoAsJsonArray.append(",");
     OlapMember member = tuple.getMember(mm);
     filterByInfoAsJsonArray.append("{");
     String name = member.getName(nameContext);
     String uname = member.getUniqueName(nameContext);
     // Each member becomes an object with name and uname, both single-quoted and escaped with the
     // library's JSON escaping.
     filterByInfoAsJsonArray
       .append("'name':")
       .append("'")
       .append(EscapeUtil.jsonEscape(name))
       .append("'")
       .append(",")
       .append("'uname':")
       .append("'")
       .append(EscapeUtil.jsonEscape(uname))
       .append("'")
     ;
     filterByInfoAsJsonArray.append("}");
    }
    filterByInfoAsJsonArray.append("]");
    outputCount--; // limits
   }
   filterByInfoAsJsonArray.append("]");
  }
  filterByInfoAsJsonArray.append("]");
  // The whole filter-by structure is stored as one string value; for example, one set holding one
  // single-member tuple gives [[[{'name':...,'uname':...}]]].
  properties.add(new CdStrPair("filterBy", filterByInfoAsJsonArray.toString()));
  return properties;
 }
}
