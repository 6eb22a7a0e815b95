/*
 * Builds bitmap containers whose concise bitmaps are backed by a file under the schema's facts
 * index directory. The sizes come from the engine properties held by the application context given
 * at construction. When the global bitmap kind is roaring, it returns a roaring buffer container
 * instead, and no directory is created. isInFile() reports true whichever kind is chosen.
 */
package rallemex.iccube.cluster.shared.facts.bitmap;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.N_FactPageConciseBitmapBufferGutsContainer;
import rallemex.iccube.cluster.node.facts.N_FactPageRoaringBitmapBufferGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapBufferAllocatorConfiguration;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapFactory;

import java.io.File;

public class S_FactConciseBitmapBufferContainerFactory implements S_FactBitmapContainerFactory
{
 /**
  * Supplies both the index directory and the engine properties read in createInFileBitmap.
  */
 private final OlapEngineApplicationContext appContext;

 public S_FactConciseBitmapBufferContainerFactory(OlapEngineApplicationContext appContext)
 {
  this.appContext = appContext;
 }

 public boolean isInFile()
 {
  return true;
 }

 public N_FactPageBitmapGutsContainer createBitmapContainer(N_BuildFactContext context, N_FactPage /*unused*/page, N_MeasureGroup measureGroup, String nameForStats, S_SchemaDef schemaDef)
 {
  if (OlapFactsBitmapFactory.KIND == OlapFactsBitmapFactory.Kind.ROARING)
   return new N_FactPageRoaringBitmapBufferGutsContainer(schemaDef, measureGroup, nameForStats);
  else return createInFileBitmap(context, measureGroup, nameForStats, schemaDef);
 }

 private N_FactPageBitmapGutsContainer createInFileBitmap(N_BuildFactContext context, N_MeasureGroup measureGroup, String nameForStats, S_SchemaDef schemaDef)
 {
  OlapRuntimeContext runtimeContext = context.asRuntimeContext();
  // The directory is named from the schema definition's name, not from the build context's schema
  // name.
  File directory = appContext.createFactsIndexDirectory(runtimeContext, schemaDef.getName());
  // The allocator is given a path named data inside that index directory.
  File location = new File(directory, "data");
  OlapProperties properties = appContext.getOlapEngineProperties();
  int fileItemCountBits = properties.getIndexFileSize(); // in bits
  int fileBufferItemCountBits = properties.getIndexFileBufferSize(); // in bits
  int bufferItemCountBits = properties.getIndexBufferSize(); // in bits
  // The sizes reach the allocator in the order file, file buffer, buffer, matching the three
  // property getters above.
  OlapConciseBitmapBufferAllocatorConfiguration configuration = new OlapConciseBitmapBufferAllocatorConfiguration(
    location,
    fileItemCountBits,
    fileBufferItemCountBits,
    bufferItemCountBits

  );
  return new N_FactPageConciseBitmapBufferGutsContainer(schemaDef, configuration, measureGroup, nameForStats);
 }
}
