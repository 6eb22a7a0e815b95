/*
 * Keeps the concise bitmap guts of a fact page in a two-level array, indexed first by hierarchy
 * index and then by member index, and every guts draws its buffers from one allocator owned by the
 * container. Builders fetch slots through getOrCreateBitmap or its MT variant, which create a
 * hierarchy's member array on first use and return a builder view bound to the slot. Readers use
 * getForRead, which wraps existing guts read-only or returns the shared zero bitmap for an empty
 * slot. onDimensionChanged grows arrays as the schema widens. save writes the allocator state
 * before the slot layout, and restore reads them back in that same order.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.collection.CdPair;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapBufferAllocator;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapBufferAllocatorConfiguration;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapBufferGuts;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapB;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapZero;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class N_FactPageConciseBitmapBufferGutsContainer extends N_FactPageConciseBitmapGutsContainer<OlapConciseBitmapBufferGuts> {
  /**
   * Static cache of this class's shallow size, where -1 means not computed yet; the first sizeOf
   * call on any instance fills it and every later call reuses it.
   */
  private static long SHALLOW_SIZE_OF = -1;

  /**
   * Shared by every guts made in createGuts or restore; cleanupResources hands it the whole slot
   * array.
   */
  private final OlapConciseBitmapBufferAllocator allocator;

  /**
   * A null outer entry means the hierarchy is not indexed (see isIndexingHierarchy), and a null
   * inner entry means the member has no bitmap; restore replaces the whole array.
   */
  private OlapConciseBitmapBufferGuts[][]       arraysOfWords;
  /**
   * Guards only the creation of a hierarchy's member array in createArrayOfWordsMT; other reads
   * and writes of the slots do not take it.
   */
  private final ReentrantLock                   bitmapsLOCK = new ReentrantLock();

  public N_FactPageConciseBitmapBufferGutsContainer(
      S_SchemaDef schemaDef,
      OlapConciseBitmapBufferAllocatorConfiguration conf,
      N_MeasureGroup measureGroup,
      String nameForStats) {
    super(schemaDef, measureGroup, nameForStats);

    allocator = new OlapConciseBitmapBufferAllocator(conf, true);
    // Inner arrays stay null until a bitmap is first requested, duplicated into, or restored for
    // that hierarchy.
    arraysOfWords = new OlapConciseBitmapBufferGuts[schemaDef.getIndexingHierarchyArraySize()][];
  }

  @Override
  public void cleanupResources(OlapFileCleaner fileCleaner) {
    allocator.cleanupResources(fileCleaner, arraysOfWords);
  }

  @Override
  public boolean isIndexInFiles() {
    return true;
  }

  @Override
  public int getBitmapCount() {
    // Counts only non-null slots, e.g. hierarchy 0 holding [g, null, g] and hierarchy 1 null gives
    // 2.
    int count = 0;
    for (OlapConciseBitmapBufferGuts[] hierarchyWords : arraysOfWords) {
      if (hierarchyWords != null) {
        for (OlapConciseBitmapBufferGuts words : hierarchyWords) {
          if (words != null) {
            count++;
          }
        }
      }
    }
    return count;
  }

  @Override
  public long getBitmapsFilesSize() {
    long size = 0;

    if (arraysOfWords != null) {
      for (int ii = 0; ii < arraysOfWords.length; ii++) {
        OlapConciseBitmapBufferGuts[] hierarchyWords = arraysOfWords[ii];

        if (hierarchyWords != null) {
          for (int jj = 0; jj < hierarchyWords.length; jj++) {
            OlapConciseBitmapBufferGuts words = hierarchyWords[jj];

            if (words != null) {
              size += words.getFilesSize();
            }
          }
        }
      }
    }

    return size;
  }

  @Override
  public long getBitmapsFilesLostSize() {
    long size = 0;

    if (arraysOfWords != null) {
      for (int ii = 0; ii < arraysOfWords.length; ii++) {
        OlapConciseBitmapBufferGuts[] hierarchyWords = arraysOfWords[ii];

        if (hierarchyWords != null) {
          for (int jj = 0; jj < hierarchyWords.length; jj++) {
            OlapConciseBitmapBufferGuts words = hierarchyWords[jj];

            if (words != null) {
              size += words.getFilesLostSize();
            }
          }
        }
      }
    }

    return size;
  }

  @Override
  public long serializedSizeOf() {
    return 0;
  }

  @Override
  public long sizeOf() {
    // The total is the cached shallow size, plus the outer array, plus each inner array's shallow
    // size, plus each non-null guts' own sizeOf.
    long size = (SHALLOW_SIZE_OF != -1) ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

    if (arraysOfWords != null) {
      size += CdRamUsageEstimator.shallowSizeOf(arraysOfWords);

      for (int ii = 0; ii < arraysOfWords.length; ii++) {
        OlapConciseBitmapBufferGuts[] hierarchyWords = arraysOfWords[ii];

        if (hierarchyWords != null) {
          size += CdRamUsageEstimator.shallowSizeOf(hierarchyWords);

          for (int jj = 0; jj < hierarchyWords.length; jj++) {
            OlapConciseBitmapBufferGuts words = hierarchyWords[jj];

            if (words != null) {
              size += words.sizeOf();
            }
          }
        }
      }
    }

    return size;
  }

  @Override
  public void onLoadCompleted(N_CancellingContext context) {
  }

  @Override
  public void compact() {
  }

  @Override
  public void onDimensionChanged(N_BuildSchemaContext context, N_MeasureGroup measureGroup, S_SchemaDef schemaDef) {
    // Only grows the outer array; Arrays.copyOf pads the new hierarchy slots with null, so they
    // stay unindexed until first used.
    if (schemaDef.getIndexingHierarchyArraySize() > arraysOfWords.length) {
      arraysOfWords = Arrays.copyOf(arraysOfWords, schemaDef.getIndexingHierarchyArraySize());
    }

    // Iterates schema positions, some of which may have no hierarchy, but stores by each
    // hierarchy's tuple dimensionality index.
    for (int ii = 0, hierarchyCount = schemaDef.getIndexingHierarchyArraySize(); ii < hierarchyCount; ii++) {
      S_HierarchyDef hierarchy = schemaDef.lookupHierarchy(ii);

      if (hierarchy != null) {
        int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();

        if (hierarchyIdx < arraysOfWords.length) {
          OlapConciseBitmapBufferGuts[] hierarchyBitmaps = arraysOfWords[hierarchyIdx];
          int newLen = hierarchy.getMemberIndexArrayLength();

          // Only member arrays that already exist are grown, because null ones are later created
          // at the current schema length by createArrayOfWords; e.g. length 10 grown to 16 keeps
          // guts 0..9 in place and leaves 10..15 null.
          if (hierarchyBitmaps != null && hierarchyBitmaps.length < newLen) {
            OlapConciseBitmapBufferGuts[] newHierarchyBitmaps = new OlapConciseBitmapBufferGuts[newLen];
            System.arraycopy(hierarchyBitmaps, 0, newHierarchyBitmaps, 0, hierarchyBitmaps.length);
            arraysOfWords[hierarchyIdx] = newHierarchyBitmaps;

            // Logs only when a member array was actually resized.
            Logger logger = context.loggers().builder();

            if (logger.isInfoEnabled()) {
              logger.info(
                  "[builder] on-dimension-changed [buffer] [measures:"
                      + measureGroup.getName()
                      + " - "
                      + measureGroup.getMeasureGroupName()
                      + "] [partition:"
                      + nameForStats
                      + "] [hierarchy:"
                      + hierarchy.getName()
                      + "] [idx:"
                      + hierarchy.getTupleDimensionalityIndex()
                      + "] ["
                      + System.identityHashCode(hierarchy)
                      + "] [from:"
                      + hierarchyBitmaps.length
                      + "] [to:"
                      + newLen
                      + "]");
            }
          }
        }
      }
    }
  }

  @Override
  public OlapConciseBitmapBufferGuts createGuts() {
    return new OlapConciseBitmapBufferGuts(allocator);
  }

  @Nullable
  @Override
  public OlapConciseBitmapBufferGuts getGutsForStats(int hierarchyIdx, int memberIndex) {
    // Returns the raw guts, or null when the hierarchy index is past the array, the hierarchy has
    // no member array, the member index is negative or too large, or the slot is empty.
    OlapConciseBitmapBufferGuts[] hierarchyWords = hierarchyIdx >= arraysOfWords.length ? null : arraysOfWords[hierarchyIdx];

    if (hierarchyWords == null) {
      return null;
    }

    if (memberIndex >= hierarchyWords.length) {
      return null;
    }

    if (memberIndex >= 0 && memberIndex < hierarchyWords.length) {
      return hierarchyWords[memberIndex];
    }

    return null;
  }

  @Nullable
  @Override
  public OlapFactsBitmap getForRead(int hierarchyIdx, int memberIdx) {
    // Null means the hierarchy is not indexed, while an empty slot in an indexed hierarchy yields
    // OlapFactsBitmapZero, so callers can tell the two apart; memberIdx must lie within the member
    // array.
    OlapConciseBitmapBufferGuts[] hierarchyWords = hierarchyIdx >= arraysOfWords.length ? null : arraysOfWords[hierarchyIdx];

    if (hierarchyWords == null) {
      return null;
    }

    OlapConciseBitmapBufferGuts words = hierarchyWords[memberIdx];

    if (words != null) {
      return facts_createBitmapReadOnly(words);
    }

    return OlapFactsBitmapZero.INSTANCE;
  }

  @Override
  public OlapFactsBitmapB getOrCreateBitmap(int tupleIndex, int hierarchyIdx, int memberIdx) {
    // Single-threaded path: the member array is created without taking the lock.
    OlapConciseBitmapBufferGuts[] hierarchyWords = arraysOfWords[hierarchyIdx];
    OlapConciseBitmapBufferGuts words;

    boolean hierarchyWordsCreated = false;

    if (hierarchyWords == null) {
      hierarchyWords = createArrayOfWords(hierarchyIdx);
      hierarchyWordsCreated = true;
    }

    try {
      // An out-of-range member index is turned into a descriptive exception that also reports
      // whether the member array was just created here.
      words = hierarchyWords[memberIdx];
    }
    catch (ArrayIndexOutOfBoundsException ex) {
      throw onGetOrCreateBitmapArrayIndexOutOfBoundsException(ex, hierarchyWords.length, hierarchyWordsCreated, tupleIndex, hierarchyIdx, memberIdx);
    }

    // The builder view is returned even when the slot is empty, in which case it receives null
    // guts.
    return facts_createBitmapForBuilder(this, hierarchyIdx, memberIdx, words);
  }

  /**
   * Sizes the array from the schema's current member index array length and installs it before
   * returning, so later calls find it.
   */
  private OlapConciseBitmapBufferGuts[] createArrayOfWords(int hierarchyIdx) {
    int len = schemaDef.getHierarchy(hierarchyIdx).getMemberIndexArrayLength();
    OlapConciseBitmapBufferGuts[] words = new OlapConciseBitmapBufferGuts[len];

    arraysOfWords[hierarchyIdx] = words;
    return words;
  }

  @Override
  public OlapFactsBitmapB getOrCreateBitmapMT(int tupleIndex, int hierarchyIdx, int memberIdx) {
    // Reads without the lock first and locks only when the array is missing; createArrayOfWordsMT
    // checks again under the lock, so threads racing on one hierarchy all get the same array and
    // only the creator sees true.
    OlapConciseBitmapBufferGuts[] hierarchyWords = arraysOfWords[hierarchyIdx];
    OlapConciseBitmapBufferGuts words;

    boolean hierarchyWordsCreated = false;

    if (hierarchyWords == null) {
      CdPair<OlapConciseBitmapBufferGuts[], Boolean> hierarchyWords_ = createArrayOfWordsMT(hierarchyIdx);
      hierarchyWords = hierarchyWords_.fst;
      hierarchyWordsCreated = hierarchyWords_.snd;
    }

    try {
      words = hierarchyWords[memberIdx];
    }
    catch (ArrayIndexOutOfBoundsException ex) {
      throw onGetOrCreateBitmapArrayIndexOutOfBoundsException(ex, hierarchyWords.length, hierarchyWordsCreated, tupleIndex, hierarchyIdx, memberIdx);
    }

    return facts_createBitmapForBuilder(this, hierarchyIdx, memberIdx, words);
  }

  private CdPair<OlapConciseBitmapBufferGuts[], Boolean> createArrayOfWordsMT(int hierarchyIdx) {
    bitmapsLOCK.lock();

    try {
      OlapConciseBitmapBufferGuts[] hierarchyWords = arraysOfWords[hierarchyIdx];

      // Another thread created the array between the unlocked read and taking the lock.
      if (hierarchyWords != null) {
        return new CdPair<>(hierarchyWords, false);
      }

      int len = schemaDef.getHierarchy(hierarchyIdx).getMemberIndexArrayLength();
      OlapConciseBitmapBufferGuts[] words = new OlapConciseBitmapBufferGuts[len];

      arraysOfWords[hierarchyIdx] = words;
      return new CdPair<>(words, true);
    }
    finally {
      bitmapsLOCK.unlock();
    }
  }

  @Override
  public void register(int hierarchyIdx, int memberIdx, OlapConciseBitmapBufferGuts guts) {
    // The hierarchy's member array must already exist; any guts already in the slot are
    // overwritten.
    arraysOfWords[hierarchyIdx][memberIdx] = guts;
  }

  @Override
  public boolean isIndexingHierarchy(int hierarchyIdx) {
    // True once the member array exists, even if every slot in it is still empty.
    return arraysOfWords[hierarchyIdx] != null;
  }

  @Override
  public void duplicate(int fromHierarchyIdx, int fromMemberIdx, int toHierarchyIdx, int toMemberIdx) {
    OlapConciseBitmapBufferGuts[] fromHierarchyWords;

    try {
      fromHierarchyWords = arraysOfWords[fromHierarchyIdx];
    }
    catch (RuntimeException ex) {
      throw new RuntimeException("internal error: index error (from) hierarchy [" + fromHierarchyIdx + "] facts : " + nameForStats, ex);
    }

    if (fromHierarchyWords == null) {
      return;
    }

    OlapConciseBitmapBufferGuts fromWords;

    try {
      fromWords = fromHierarchyWords[fromMemberIdx];
    }
    catch (RuntimeException ex) {
      throw new RuntimeException("internal error: index error (from) member [" + fromMemberIdx + "] (from) hierarchy [" + fromHierarchyIdx + "] facts : " + nameForStats, ex);
    }

    if (fromWords == null) {
      return;
    }

    OlapConciseBitmapBufferGuts[] toHierarchyWords;

    try {
      toHierarchyWords = arraysOfWords[toHierarchyIdx];
    }
    catch (RuntimeException ex) {
      throw new RuntimeException("internal error: index error (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats, ex);
    }

    if (toHierarchyWords == null) {
      toHierarchyWords = createArrayOfWords(toHierarchyIdx);
    }

    OlapConciseBitmapBufferGuts toWords;

    try {
      toWords = toHierarchyWords[toMemberIdx];
    }
    catch (RuntimeException ex) {
      throw new RuntimeException("internal error: index error (to) member [" + toMemberIdx + "] (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats, ex);
    }

    if (toWords != null) {
      throw new RuntimeException("internal error: existing index for (to) member [" + toMemberIdx + "] (to) hierarchy [" + toHierarchyIdx + "] facts : " + nameForStats);
    }

    toWords = fromWords.duplicate();
    toHierarchyWords[toMemberIdx] = toWords;
  }

  @Override
  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    // A cancel before the start writes nothing, not even the allocator state.
    if (context.isCancelling()) {
      return;
    }

    allocator.save(context, out);
    saveArrayOfWords(context, out);
  }

  private void saveArrayOfWords(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    // Layout: hierarchy count, then per hierarchy its member array length or -1, then per member a
    // marker of -1 or 0, with 0 followed by that guts' data.
    out.writeInt(arraysOfWords.length);

    if (arraysOfWords.length > 0) {
      for (int hh = 0; hh < arraysOfWords.length; hh++) {
        OlapConciseBitmapBufferGuts[] hierarchyBitmaps = arraysOfWords[hh];

        // -1 marks a missing hierarchy / bitmap
        out.writeInt((hierarchyBitmaps == null) ? -1 : hierarchyBitmaps.length);

        if (hierarchyBitmaps != null) {
          for (int mm = 0; mm < hierarchyBitmaps.length; mm++) {
            // On cancel, writing stops right there and whatever was written so far stays in the
            // stream.
            if (context.isCancelling()) {
              return;
            }

            OlapConciseBitmapBufferGuts bitmap = hierarchyBitmaps[mm];
            // restore only checks this marker against -1, so 0 merely means present.
            out.writeInt((bitmap == null) ? -1 : 0);

            if (bitmap != null) {
              bitmap.save(context, out);
            }
          }
        }
      }
    }
  }

  @Override
  public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    if (context.isCancelling()) {
      return;
    }

    // Only backup versions 0 and 1 are accepted.
    if (!context.isVersion0() && !context.isVersion1()) {
      throw new IOException("[backup] unexpected backup version (0/1).");
    }

    // Must come before the slots, because each restored guts is built against this allocator.
    allocator.restore(context, in);
    restoreArrayOfWords(context, in);
  }

  private void restoreArrayOfWords(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    int hierarchyCount = in.readInt();
    // Sized from the stream rather than the schema; onDimensionChanged can grow it afterwards.
    arraysOfWords = new OlapConciseBitmapBufferGuts[hierarchyCount][];

    if (arraysOfWords.length > 0) {
      for (int hh = 0; hh < arraysOfWords.length; hh++) {
        int hierarchyBitmapsLength = in.readInt();

        // A length of -1 leaves the hierarchy null, which means not indexed.
        if (hierarchyBitmapsLength > -1) {
          arraysOfWords[hh] = new OlapConciseBitmapBufferGuts[hierarchyBitmapsLength];

          OlapConciseBitmapBufferGuts[] hierarchyBitmaps = arraysOfWords[hh];

          for (int mm = 0; mm < hierarchyBitmaps.length; mm++) {
            if (context.isCancelling()) {
              return;
            }

            // This is the presence marker written by saveArrayOfWords; -1 leaves the slot empty.
            int wordCount = in.readInt();

            if (wordCount > -1) {
              hierarchyBitmaps[mm] = OlapConciseBitmapBufferGuts.restore(in, allocator);
            }
          }
        }
      }
    }
  }
}
