/*
 * Writes a compressed member-index file for one base hierarchy of one measure group partition, and
 * later reads it back to build member bitmaps. The constructor writes a four-integer header.
 * append is called once per batch, with increasing row offsets, and buffers that batch's member
 * indices. completed flushes the last block, writes the footer and closes the stream; only after
 * that does sizeOf report the real size. Rows are written in blocks of at most 65536, and each
 * block holds either one member index per row or one member list per row. decompress passes the
 * finished file to a decompressor and a bitmap helper.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageConciseBitmapArrayGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.loggers.OlapLoggers;

import gnu.trove.TIntArrayList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_StorageFactHierarchyIndex {
  /**
   * MAGIC_NUMBER, VERSION, the link type ordinal and the hierarchy index form the file header, and
   * FOOTER is the last integer written. These fields are public and not final.
   */
  public static int MAGIC_NUMBER = 42;
  public static int MEMBER_INDEX_UNRESOLVED_ROW = -1;
  public static int MEMBER_INDEX_UNKNOWN_MEMBER_FOR_FACTS = -2;
  public static TIntArrayList MEMBER_INDEX_A_UNRESOLVED_ROW = new TIntArrayList();
  public static int VERSION = 1;
  public static int FOOTER = -1;

  private final S_SchemaDef schemaDef;
  private final N_MeasureGroup measureGroup;
  private final String partitionName;
  private final String nameForLogs;
  private final OlapBuilderDataViewLinksType linkType;
  private final OlapHierarchy hierarchy;
  private final int hierarchyIndex;

  private final File hierarchyFile;
  private final N_StorageFactIndexCompressor compressor;
  private final BufferingBatchWriter writer;

  /**
   * Row offset of the last appended batch. The value -1 means nothing has been appended yet, and
   * that is the only state in which an offset of 0 is accepted.
   */
  private int prevRowOffset = -1;

  public N_StorageFactHierarchyIndex(S_SchemaDef schemaDef, N_MeasureGroup measureGroup, String partitionName, File factsTableDirectory, OlapBuilderDataViewLinksType linkType, OlapHierarchy hierarchy, int hierarchyIndex) {
    this.schemaDef = schemaDef;
    this.measureGroup = measureGroup;
    this.partitionName = partitionName;
    this.nameForLogs = measureGroup.getMeasureGroupName() + "." + partitionName;
    this.linkType = linkType;
    this.hierarchy = hierarchy;
    this.hierarchyIndex = hierarchyIndex;

    // The hierarchy index both names the file and is written into the header, so it must equal the
    // hierarchy's own tuple index.
    if(hierarchy.getTupleDimensionalityIndex() != hierarchyIndex) {
      throw new RuntimeException("internal error: inconsistent hierarchy index [" + hierarchyIndex + "] " + hierarchy.getUniqueNameX() + " [" + hierarchy.getTupleDimensionalityIndex() + "]");
    }
    // Only base hierarchies are indexed; the bitmap helper checks the same rule when the file is
    // read.
    if(hierarchy.isBase() == false) {
      throw new RuntimeException("internal error: unexpected no-base hierarchy " + hierarchy.getUniqueNameX());
    }

    // For example, hierarchy index 3 gives "3.icc-member-idx" inside the facts table directory, so
    // there is one file per hierarchy index in each directory.
    this.hierarchyFile = new File(factsTableDirectory, hierarchyIndex + ".icc-member-idx");
    if(OlapLoggers.FACTS.isDebugEnabled()) {
      OlapLoggers.FACTS.debug("[mmap] schema [" + this.schemaDef.getName() + "] facts hierarchy [" + hierarchyIndex + "] " + hierarchy.getUniqueNameX() + " index [" + nameForLogs + "] [" + hierarchyFile.getAbsolutePath() + "]");
    }
    // Opening the compressor opens the file with FileOutputStream, which truncates it, so the
    // header written next is the start of the stream.
    this.compressor = new N_StorageFactIndexCompressor(hierarchyFile);
    this.writer = new BufferingBatchWriter();

    this.putInteger(MAGIC_NUMBER);
    this.putInteger(VERSION);
    this.putInteger(linkType.ordinal());
    this.putInteger(hierarchyIndex);
  }

  /**
   * Returns file size of index, only completed file has real size.
   */
  public long sizeOf() {
    return hierarchyFile.length();
  }

  /**
   * Appends rows from their members indices, row order kept by <code>rowOffset</code>.
   */
  public void append(N_CancellingContext context, int rowOffset, N_StorageFactPageTask task) {
    var batch = task.getBatch();
    // The batch must carry this hierarchy's members under the same index, otherwise rows would be
    // written to the wrong file.
    var members = batch.getHierarchy(hierarchyIndex);

    if(hierarchyIndex != members.getHierarchyIndex()) {
      throw new RuntimeException("internal error: inconsistent hierarchy [" + hierarchyIndex + "][" + members.getHierarchyIndex() + "]");
    }

    // make sure rows come naturally increase from previous to current value
    if(rowOffset == 0) {
      if(prevRowOffset != -1) {
        throw new RuntimeException("internal error: inconsistent initial rowOffset [" + prevRowOffset + "]");
      }
    } else if(rowOffset <= prevRowOffset) {
      throw new RuntimeException("internal error: inconsistent rowOffset [" + rowOffset + "][" + prevRowOffset + "]");
    }

    // The depth is -1 when the batch has no single indexing level. The writer rejects a depth that
    // differs from the first one it saw, so every batch appended to one file must share it.
    writer.putLevelDepth(members.isSingleIndexingLevel() ? members.getSingleIndexingLevelDepth() : -1);
    var batchRowCount = batch.getBatchRowCount();

    // Batches of member lists and batches of single members can be appended to the same file. The
    // callbacks return true so that iteration continues over all batchRowCount rows.
    if(members.isMembersA()) {
      members.forEachMemberA(batchRowCount, memberIndex -> {
        writer.putMemberA(memberIndex);
        return true;
      });
    } else {
      members.forEachMember(batchRowCount, memberIndex -> {
        writer.putMember(memberIndex);
        return true;
      });
    }

    // update current row offset
    prevRowOffset = rowOffset;
  }

  /**
   * Flushes the buffered member indices, writes the footer and closes the file.
   */
  public void completed() {
    // The partial last block is flushed first, so that it comes before the footer.
    writer.flushBuffer();

    this.putInteger(FOOTER);
    this.close();
  }

  /**
   * Reads this hierarchy's file through a new decompressor, builds bitmaps into the container via
   * the helper, and logs the summary line with the elapsed time at warn level.
   */
  public void decompress(OlapBuilderContext context, N_FactPage page, N_FactPageConciseBitmapArrayGutsContainer container) {
    var iStartMS = System.currentTimeMillis();
    var decompressor = new N_StorageFactIndexDecompressor(hierarchyIndex, hierarchyFile);
    var helper = new N_StorageFactIndexBitmapHelper(page, container, hierarchy, decompressor);
    helper.createBitmaps(context);

    OlapLoggers.BUILDER.warn("##   hierarchy:" + this + " : " + CdTimeUtils.formatMillisEx(iStartMS));
  }

  @Override
  public String toString() {
    // The summary shows the hierarchy index, the hierarchy name and the current compressed file
    // size; the size is only final after completed.
    return String.format("%4d %20s zip-bytes:%8s", hierarchyIndex, hierarchy.getNameX(), CdSizeUtils.format(hierarchyFile.length()));
  }

  private void putInteger(int value) {
    compressor.putInteger(value);
  }

  private void close() {
    compressor.close();
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // support classes
  class BufferingBatchWriter {
    /**
     * Integer.MIN_VALUE means the depth is not yet set. The first putLevelDepth fixes it for the
     * whole file, because it is not reset between blocks.
     */
    int levelDepth = Integer.MIN_VALUE;

    /**
     * At most one of members and membersA is non-null at any time. members holds one index per
     * row, and membersA holds one list per row.
     */
    @Nullable
    TIntArrayList members;

    @Nullable
    List<TIntArrayList> membersA;

    void putLevelDepth(int levelDepth) {
      if(this.levelDepth == Integer.MIN_VALUE) {
        this.levelDepth = levelDepth;
      } else if(this.levelDepth != levelDepth) {
        throw new RuntimeException("internal error: indexing level depth mismatch "+ this.levelDepth + " vs " + levelDepth);
      }
    }

    void putMemberA(TIntArrayList member) {
      // When the first list row arrives, the buffered single indices are converted into
      // one-element lists so row order is kept within the block. For example, buffered [4, 7] plus
      // the list [2, 9] becomes [[4], [7], [2, 9]].
      if(membersA == null) {
        membersA = new ArrayList<>();
        if(members != null) {
          members.forEach(m -> {
            var mA = new TIntArrayList();
            mA.add(m);
            membersA.add(mA);
            return true;
          });
        }
        members = null;
      }
      membersA.add(member);

      // A full block of 65536 rows is written at once. That clears the buffer, so the next row
      // starts a new block, which may be of either kind.
      if(membersA.size() == 65536) {
        writeBuffer();
      }
    }

    void putMember(int member) {
      // Once the block holds list rows, a single member joins them as a one-element list.
      if(membersA != null) {
        var mA = new TIntArrayList();
        mA.add(member);
        putMemberA(mA);
        return;
      }
      if(members == null) {
        members = new TIntArrayList();
      }
      members.add(member);

      if(members.size() == 65536) {
        writeBuffer();
      }
    }

    /**
     * Writes whichever buffer is active; it is an error to call this with both buffers empty.
     */
    void writeBuffer() {
      if(members != null) {
        writeBufferMembers();
      } else if(membersA != null) {
        writeBufferMembersA();
      } else {
        throw new RuntimeException("internal error: unexpected missing members");
      }
    }

    void writeBufferMembers() {
      if(members == null) {
        throw new RuntimeException("internal error: unexpected missing members");
      }
      if(levelDepth == Integer.MIN_VALUE) {
        throw new RuntimeException("internal error: unexpected missing level-depth");
      }

      // Kind-0 block layout: row count, level depth, 0, then one integer per row. For example,
      // rows [4, 7, 9] at depth 2 are written as 3, 2, 0, 4, 7, 9.
      putInteger(members.size());
      putInteger(levelDepth);
      putInteger(0);

      members.forEach(memberIndex -> {
        putInteger(memberIndex);
        return true;
      });

      members = null;
    }

    void writeBufferMembersA() {
      if(membersA == null) {
        throw new RuntimeException("internal error: unexpected missing members");
      }
      if(levelDepth == Integer.MIN_VALUE) {
        throw new RuntimeException("internal error: unexpected missing level-depth");
      }

      // Kind-1 block layout: row count, level depth, 1, then each row as its length followed by
      // its members. For example, [[4], [2, 9]] at depth 2 is written as 2, 2, 1, 1, 4, 2, 2, 9.
      putInteger(membersA.size());
      putInteger(levelDepth);
      putInteger(1);

      membersA.forEach(rowMembers -> {
        putInteger(rowMembers.size());

        rowMembers.forEach(member -> {
          putInteger(member);
          return true;
        });
      });

      membersA = null;
    }

    void flushBuffer() {
      // If nothing is buffered, nothing is written. A file that received no rows therefore holds
      // only the header and the footer.
      if(members != null || membersA != null) {
        writeBuffer();
      }
    }
  }
}
