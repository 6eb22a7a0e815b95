/*
 * Appends one batch of loaded rows to a fact page in one of two ways: it hands the task to the
 * page's bitmap container to index one hierarchy, or it appends each measure's values to the
 * page's facts columns. The constructor fixes which of the two jobs the task does and checks its
 * hierarchy against the index it was given. process() then runs that job once per batch, and
 * rowOffset tells the bitmap container where the batch starts. The batch object holds the rows,
 * the measure members and the per-hierarchy member columns that both paths read.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageTaskI;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitmapFactory;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_StorageFactPageTask implements N_FactPageTaskI
{
 private final N_FactPage page;
 /**
  * Chooses the path in process(): true indexes the hierarchy through the bitmap container, false
  * appends measure values to facts columns.
  */
 private final boolean index;
 private final @Nullable
 OlapHierarchy hierarchy;
 private final int
   hierarchyIndex;
 private final N_StorageFactPageBatchHierarchiesInfo
   batch;
 /**
  * When true, process() does no work and only reports the batch row count; it also lifts the rule
  * that an index task needs a hierarchy.
  */
 private final boolean
   fake;

 public N_StorageFactPageTask(N_FactPage page, N_StorageFactPageBatchHierarchiesInfo batch, boolean index,
                              @Nullable OlapHierarchy hierarchy, int hierarchyIndex, boolean fake)
 {
  this.page = page;
  this.batch = batch;
  this.index = index;
  this.hierarchy = hierarchy;
  this.hierarchyIndex = hierarchyIndex;
  // A non-fake index task must carry a hierarchy, because getHierarchy() throws when it is null.
  if (hierarchy == null && index && !fake) throw new RuntimeException("internal error: missing hierarchy");
  // The given index must equal the hierarchy's tuple dimensionality index, so getLinkType() and
  // getHierarchy() describe the same hierarchy.
  if (hierarchy != null && hierarchy.getTupleDimensionalityIndex() != hierarchyIndex)
  {
   throw new RuntimeException("internal error: inconsistent hierarchy index [" + hierarchyIndex + "] " + hierarchy.getUniqueNameX() + " [" + hierarchy.getTupleDimensionalityIndex() + "]");
  }
  if (hierarchy != null && !hierarchy.isBase()) throw new RuntimeException("internal error: unexpected no-base hierarchy " + hierarchy.getUniqueNameX());
  this.fake = fake;
 }

 public OlapBuilderDataViewLinksType getLinkType()
 {
  N_StorageFactPageBatchMemberColumn members = batch.getHierarchy(hierarchyIndex);
  return members.getLinkType();
 }

 public OlapHierarchy getHierarchy()
 {
  if (hierarchy == null) throw new RuntimeException("internal error: inconsistent hierarchy usage");
  return hierarchy;
 }

 public int getHierarchyIdx()
 {
  return hierarchyIndex;
 }

 public N_StorageFactPageBatchHierarchiesInfo getBatch()
 {
  return batch;
 }

 public int process(N_CancellingContext context, int rowOffset)
 {
  // The batch row count is returned on every path, including cancel and fake, so the reported
  // count does not depend on whether any work ran.
  if (fake || context.isCancelling()) return batch.getBatchRowCount();
  if (index) processHierarchy(context, rowOffset);
  else processFactsColumns(context, rowOffset);
  return batch.getBatchRowCount();
 }

 private void processHierarchy(N_CancellingContext context, int rowOffset)
 {
  N_FactPageBitmapGutsContainer bitmapContainer = page.getBitmapContainer();
  bitmapContainer.appendToStorage(context, rowOffset, this);
 }

 private void processFactsColumns(N_CancellingContext context, int rowOffset)
 {
  OlapMeasureMember[] measureMembers = batch.getMeasureMembers();
  List<Object[]> measures = batch.getMeasures();
  int batchRowCount = batch.getBatchRowCount();
  // Cancellation is checked only before each measure, so a measure whose rows have started is
  // always finished; columns filled before a cancel or an exception keep their new values.
  for (int ii = 0; !context.isCancelling() && ii < measureMembers.length; ii++)
  {
   OlapMeasureMember measure = measureMembers[ii];
   S_MeasureIndex index = measure.getMeasureIndex();
   // Alias measures are skipped and add nothing to any column.
   if (!index.isAlias())
   {
    OlapScalarEntityFactColumn column = page.getFacts(index.getFactsColumnIndex());
    if (column == null)
    {
     throw new RuntimeException("internal error: missing facts column [" + page.getNameForStats() + "] [" + ii + "] [" + measure.getNameX() + "] [" + index.getDefIndex() + "] [" + index.getFactsColumnIndex() + "]");
    }
    int maxColumnRowCount = OlapBitmapFactory.MAX_ALLOWED_INTEGER;
    int columnRowCount = column.size();
    // Capacity is checked before any value of this batch is added. For example, a column already
    // ten rows below the maximum, given a batch of 20 rows, throws here with the column left
    // untouched.
    if (columnRowCount + batchRowCount > maxColumnRowCount)
    {
     throw new IndexOutOfBoundsException("max. size exceeded [maxColumnRowCount:" + maxColumnRowCount + "] [" + "columnRowCount:" + columnRowCount + "] " + "[batchRowCount:" + batchRowCount + "] for column : " + column.getId().toStringForError());
    }
    for (int row = 0; row < batchRowCount; row++)
    {
     Object[] measureValues = measures.get(row);
     // Values are read by the measure's position ii in measureMembers, so each Object[] in
     // measures must list its values in that same order.
     Object value = measureValues[ii];
     column.addNewValue(value);
    }
   }
  }
 }
}
