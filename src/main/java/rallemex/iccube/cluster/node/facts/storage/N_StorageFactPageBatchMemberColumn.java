/*
 * Records, for each row of a fact batch, the member index that the row links to in one base
 * hierarchy. The constructor picks single-level or multi-level indexing from the link type. addRow
 * turns a member into an index (the unknown-member constant, the data-handler index, or the
 * hierarchy-wide unique index) and stores it. Storage starts as a flat int array. The first time a
 * row gets a second, different index, it switches for good to one list per row. Readers must call
 * forEachMember or forEachMemberA to match isMembersA, because after the switch the flat array is
 * null.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

import gnu.trove.TIntArrayList;

import java.util.Arrays;
import java.util.BitSet;

import org.jetbrains.annotations.Nullable;

public class N_StorageFactPageBatchMemberColumn {
    /**
     * With SINGLE_LEVEL, every member that is not the unknown member must come from the same
     * level. With MULTI_LEVEL, members may come from several levels and are identified by their
     * hierarchy-wide index.
     */
    enum Indexing {
        SINGLE_LEVEL,
        MULTI_LEVEL
    }

    /**
     * Marks a row with no member yet. It is also refused as a real member index, so it can never
     * be confused with one.
     */
    private static final int MARKER_NULL = Integer.MIN_VALUE;

    private final IOlapBuilderDataViewLinksDef        link;
    private final OlapBuilderDataViewLinksType        linkType;
    private final Indexing                            indexing;
    private final OlapHierarchy                       hierarchy;
    private final int                                 hierarchyIndex;
    private final BitSet                              levels;

    /**
     * Holds one index per batch row, sized to batchMaxRowCount. It becomes null once the column
     * switches to per-row lists.
     */
    @Nullable
    private volatile int[]          members;
    @Nullable
    private volatile TIntArrayList[] membersA;

    /**
     * Fixed by the first non-unknown member in single-level mode. Every later member must have the
     * same level.
     */
    @Nullable
    private OlapLevel singleIndexingLevel;
    /**
     * Used as the fallback depth when single-level rows held only the unknown member.
     */
    @Nullable
    private OlapLevel unknownMemberLevel;

    public N_StorageFactPageBatchMemberColumn(IOlapBuilderDataViewLinksDef link,
                                              OlapHierarchy hierarchy,
                                              int hierarchyIndex,
                                              int batchMaxRowCount) {
        this.link = link;
        this.linkType = link.getType();

        Indexing indexing;
        // RANGE_FROM_TO is indexed like a single level. Any link type not listed here is rejected.
        switch (linkType) {
            case LAST_LEVEL:
            case INTERMEDIATE_LEVEL: {
                indexing = Indexing.SINGLE_LEVEL;
                break;
            }

            case ALL_LEVELS:
            case LEVEL_LIST:
            case OLD_GENERATION: {
                indexing = Indexing.MULTI_LEVEL;
                break;
            }

            case RANGE_FROM_TO: {
                indexing = Indexing.SINGLE_LEVEL;
                break;
            }

            default: {
                throw new RuntimeException("internal error: unexpected [" + linkType + "] link for hierarchy " + hierarchy.getUniqueNameX());
            }
        }

        this.indexing = indexing;
        this.hierarchy = hierarchy;
        this.hierarchyIndex = hierarchyIndex;

        // The index given must match the hierarchy's own tuple position, and only base hierarchies
        // are accepted.
        if (hierarchy.getTupleDimensionalityIndex() != hierarchyIndex) {
            throw new RuntimeException("internal error: inconsistent hierarchy index [" + hierarchyIndex + "] " + hierarchy.getUniqueNameX() + " [" + hierarchy.getTupleDimensionalityIndex() + "]");
        }
        if (!hierarchy.isBase()) {
            throw new RuntimeException("internal error: unexpected no-base hierarchy " + hierarchy.getUniqueNameX());
        }

        this.levels = new BitSet();
        // Every row starts as MARKER_NULL, so the first addRow on a row simply stores its index.
        this.members = new int[batchMaxRowCount];
        Arrays.fill(members, MARKER_NULL);
    }

    public OlapBuilderDataViewLinksType getLinkType() {
        return linkType;
    }

    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    public int getHierarchyIndex() {
        return hierarchyIndex;
    }

    public boolean isSingleIndexingLevel() {
        return indexing == Indexing.SINGLE_LEVEL;
    }

    /**
     * Returns the depth of the fixed level if one was seen. Otherwise it uses the unknown member's
     * level. It throws if no row was added yet.
     */
    public int getSingleIndexingLevelDepth() {
        if (indexing != Indexing.SINGLE_LEVEL) {
            throw new RuntimeException("internal error: unexpected indexing " + indexing);
        }
        if (singleIndexingLevel != null) {
            return singleIndexingLevel.getDepth();
        }
        if (unknownMemberLevel != null) {
            return unknownMemberLevel.getDepth();
        }

        throw new RuntimeException("internal error: unexpected missing single-level indexing");
    }

    public boolean isMembersA() {
        return membersA != null;
    }

    /**
     * The member's level depth is always recorded in levels. Unknown members bypass the
     * single-level check and are stored under the dedicated unknown-member index.
     */
    public void addRow(int batchRowIndex, OlapMember member) {
        OlapDimension memberDimension = member.getDimension();
        OlapMember unknownMember = memberDimension.getUnknownMemberForFacts();
        // The dimension may have no unknown member for facts. In that case no member counts as
        // unknown.
        boolean isUnknownMember = (unknownMember != null && unknownMember.equals(member));

        OlapLevel memberLevel = member.getLevel();
        int memberLevelDepth = memberLevel.getDepth();
        // A depth of -1 is rejected here, before it could be used as a BitSet position.
        if (memberLevelDepth == -1) {
            throw new RuntimeException("internal error: unexpected level " + memberLevel.getUniqueNameX() + " depth for member " + member.getUniqueNameX());
        }

        levels.set(memberLevelDepth);

        if ((indexing == Indexing.SINGLE_LEVEL) && !isUnknownMember) {
            if (singleIndexingLevel == null) {
                singleIndexingLevel = memberLevel;
            } else if (!singleIndexingLevel.equals(memberLevel)) {
                throw new RuntimeException("internal error: single-level indexing mismatch " + singleIndexingLevel.getUniqueNameX() + " vs " + memberLevel.getUniqueNameX());
            }
        }

        int memberIdx;
        if (isUnknownMember) {
            memberIdx = N_StorageFactHierarchyIndex.MEMBER_INDEX_UNKNOWN_MEMBER_FOR_FACTS;
            unknownMemberLevel = unknownMember.getLevel();
        } else if (indexing == Indexing.SINGLE_LEVEL) {
            memberIdx = member.getDataHandlerIdx();
        } else {
            memberIdx = member.getUniqueHierarchyMemberIndex();
        }

        doAddRow(batchRowIndex, memberIdx);
    }

    /**
     * membersA is checked first because, once it exists, members has been set to null.
     */
    private void doAddRow(int batchRowIndex, int memberIdx) {
        if (membersA != null) {
            doAddRowForMultiMemberIndexing(batchRowIndex, memberIdx);
        } else if (members != null) {
            doAddRowForSingleMemberIndexing(batchRowIndex, memberIdx);
        } else {
            throw new RuntimeException("internal error: unexpected member indexing");
        }
    }

    private void doAddRowForSingleMemberIndexing(int batchRowIndex, int memberIdx) {
        if (memberIdx == MARKER_NULL) {
            throw new RuntimeException("internal error: unexpected member index " + memberIdx);
        }

        // Adding the same index twice to a row is ignored. Example: members[0]=5, then addRow(0,
        // 9) converts the column to per-row lists [[5], ...], then appends 9 to get [5, 9].
        int existingMemberIdx = members[batchRowIndex];
        if (existingMemberIdx == MARKER_NULL) {
            members[batchRowIndex] = memberIdx;
        } else if (existingMemberIdx != memberIdx) {
            // multi-member case
            doAddRowForMultiMemberIndexingPrepare();
            doAddRowForMultiMemberIndexing(batchRowIndex, memberIdx);
        }
    }

    /**
     * Copies each filled row into a one-element list. Empty rows stay null. Setting members to
     * null is what sends later calls down the multi-member path.
     */
    private void doAddRowForMultiMemberIndexingPrepare() {
        membersA = new TIntArrayList[members.length];
        for (int rr = 0; rr < members.length; rr++) {
            int member = members[rr];
            if (member != MARKER_NULL) {
                membersA[rr] = new TIntArrayList(1);
                membersA[rr].add(member);
            }
        }
        members = null;
    }

    /**
     * In multi-member mode, duplicate indexes are appended without any check.
     */
    private void doAddRowForMultiMemberIndexing(int batchRowIndex, int memberIdx) {
        TIntArrayList existingMemberIdx = membersA[batchRowIndex];
        if (existingMemberIdx == null) {
            existingMemberIdx = new TIntArrayList();
            membersA[batchRowIndex] = existingMemberIdx;
        }
        existingMemberIdx.add(memberIdx);
    }

    /**
     * Marks the row as unresolved in whichever storage is active. In multi mode this replaces the
     * row's whole list.
     */
    public void clearRow(int batchRowIndex) {
        if (membersA != null) {
            membersA[batchRowIndex] = N_StorageFactHierarchyIndex.MEMBER_INDEX_A_UNRESOLVED_ROW;
        } else if (members != null) {
            members[batchRowIndex] = N_StorageFactHierarchyIndex.MEMBER_INDEX_UNRESOLVED_ROW;
        } else {
            throw new RuntimeException("internal error: unexpected member indexing");
        }
    }

    /**
     * Requires flat storage. Each of the first rowCount rows must hold an index. Rows past
     * rowCount may hold only MARKER_NULL or the unresolved marker. The boolean returned by the
     * procedure does not stop the loop.
     */
    public void forEachMember(int rowCount, SingleMemberAction procedure) {
        if (members == null) {
            throw new RuntimeException("internal error: unexpected missing single member index");
        }
        if (rowCount > members.length) {
            throw new RuntimeException("internal error: unexpected member count " + members.length + " vs. " + rowCount);
        }

        for (int rr = 0; rr < rowCount; rr++) {
            int member = members[rr];
            if (member == MARKER_NULL) {
                throw new RuntimeException("internal error: unexpected null member index " + rr + " " + member);
            }
            procedure.execute(member);
        }

        for (int rr = rowCount; rr < members.length; rr++) {
            int member = members[rr];
            if ((member != MARKER_NULL) && (member != N_StorageFactHierarchyIndex.MEMBER_INDEX_UNRESOLVED_ROW)) {
                throw new RuntimeException("internal error: unexpected non-null member index " + rr + " " + member);
            }
        }
    }

    /**
     * Requires per-row lists. Each of the first rowCount rows must be non-null, and every row past
     * rowCount must be null.
     */
    public void forEachMemberA(int rowCount, MultiMemberAction procedure) {
        if (membersA == null) {
            throw new RuntimeException("internal error: unexpected missing multi member index");
        }
        if (rowCount > membersA.length) {
            throw new RuntimeException("internal error: unexpected member count " + membersA.length + " vs. " + rowCount);
        }

        for (int rr = 0; rr < rowCount; rr++) {
            TIntArrayList member = membersA[rr];
            if (member == null) {
                throw new RuntimeException("internal error: unexpected null member index " + rr + " " + member);
            }
            procedure.execute(member);
        }
        for (int rr = rowCount; rr < membersA.length; rr++) {
            TIntArrayList member = membersA[rr];
            if (member != null) {
                throw new RuntimeException("internal error: unexpected non-null member index " + rr + " " + member);
            }
        }
    }

    /**
     * Callback that receives one row's single member index.
     */
    @FunctionalInterface
    public interface SingleMemberAction {
        boolean execute(int memberIdx);
    }

    /**
     * Callback that receives one row's list of member indexes.
     */
    @FunctionalInterface
    public interface MultiMemberAction {
        boolean execute(TIntArrayList members);
    }
}
