/*
 * Picks the bitmap container that a fact page uses for its indexes. If the measure group keeps its
 * storage index in a file and the load is not incremental, it creates a facts table directory for
 * the schema and builds a storage container there, passing the restoring flag. Otherwise the
 * global bitmap kind selects an in-memory concise array container or a roaring buffer container.
 * isInFile() reports false for this factory.
 */
package rallemex.iccube.cluster.shared.facts.bitmap;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.N_FactPageConciseBitmapArrayGutsContainer;
import rallemex.iccube.cluster.node.facts.N_FactPageRoaringBitmapBufferGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.facts.storage.N_StorageFactPageConciseBitmapArrayGutsContainer;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;

public class S_FactConciseBitmapArrayContainerFactory implements S_FactBitmapContainerFactory
{
 public boolean isInFile()
 {
  return false;
 }

 public N_FactPageBitmapGutsContainer createBitmapContainer(N_BuildFactContext context, N_FactPage page, N_MeasureGroup measureGroup, String nameForStats, S_SchemaDef schemaDef)
 {
  N_FactPageBitmapGutsContainer container;
  // Incremental loads always take the else branch, even for measure groups set to keep the index
  // in a file.
  if (measureGroup.isWithStorageIndexInFile() && !context.isIncrLoad())
  {
   OlapRuntimeContext runtimeContext = context.asRuntimeContext();
   // The cast requires the runtime context's application context to be an engine application
   // context; any other type fails with ClassCastException.
   OlapEngineApplicationContext appContext = (OlapEngineApplicationContext) (runtimeContext.getAppContext());
   String schemaName = context.getSchemaName();
   File directory = appContext.createFactsTableDirectory(runtimeContext, schemaName);
   if (OlapLoggers.FACTS.isDebugEnabled())
   {
    OlapLoggers.FACTS.debug("[mmap] schema [" + schemaName + "] facts table directory created [" + measureGroup.getMeasureGroupName() + "." + nameForStats + "] [" + directory.getAbsolutePath() + "]");
   }
   container = new N_StorageFactPageConciseBitmapArrayGutsContainer(context.isRestoring(), page, schemaDef, directory, measureGroup, nameForStats);
  }
  else
  {
   // Any kind other than the two handled here ends in an exception, never in a null container.
   switch (OlapFactsBitmapFactory.KIND)
   {
    case CONCISE:
     container = new N_FactPageConciseBitmapArrayGutsContainer(schemaDef, measureGroup, nameForStats);
     break;
    case ROARING:
     container = new N_FactPageRoaringBitmapBufferGutsContainer(schemaDef, measureGroup, nameForStats);
     break;
    default:
     throw new MatchException(null, null);
   }
  }
  return container;
 }
}
