/*
 * A fact-page bitmap container built from two inner concise bitmap containers: a full-load one,
 * filled from a storage index, and an incremental one, which takes the bitmaps created after
 * loading. A state field enforces the lifecycle. It starts at CREATED. appendToStorage feeds
 * batches into the storage index and moves to APPENDING. onPostProcessFacts decompresses the index
 * into the full-load container and sets APPENDED. restore jumps straight to APPENDED. Most
 * post-load operations require APPENDED. Duplicates are not copied inside the full-load container;
 * they are recorded as redirects ("hollows") that getForRead follows. Counts and sizes come from
 * the full-load container only.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.N_FactPageConciseBitmapArrayGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapArrayGuts;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapB;

import gnu.trove.THashMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class N_StorageFactPageConciseBitmapArrayGutsContainer extends N_FactPageBitmapGutsContainer<OlapConciseBitmapArrayGuts> {
    /**
     * The assertions compare ordinals, so APPENDED must stay after the loading states.
     */
    enum State {
        CREATED,
        APPENDING,
        APPENDED,
    }

    /**
     * A (hierarchy, member) pair, used both as a map key and as a map value. Equality and hash
     * cover both fields.
     */
    static class Hollow {
        final int hierarchy;
        final int member;

        public Hollow(int hierarchy, int member) {
            this.hierarchy = hierarchy;
            this.member = member;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            Hollow hollow = (Hollow) o;
            return hierarchy == hollow.hierarchy &&
                    member == hollow.member;
        }

        @Override
        public int hashCode() {
            return Objects.hash(hierarchy, member);
        }
    }

    /**
     * Fixed at construction. restore is allowed only when this is true. save and appendToStorage
     * are allowed only when it is false.
     */
    private final boolean restoring;

    private final AtomicReference<State>                         state    = new AtomicReference<>();
    /**
     * Maps a duplicated target pair to the source pair whose full-load bitmap it shares.
     */
    private final THashMap<Hollow, Hollow>                        hollows  = new THashMap<>();

    private final N_StorageFactIndex                              storageIndex;

    private final N_FactPage                                      page;
    private final N_FactPageConciseBitmapArrayGutsContainer       fullLoadContainer;
    private final N_FactPageConciseBitmapArrayGutsContainer       incrLoadContainer;

    public N_StorageFactPageConciseBitmapArrayGutsContainer(boolean restoring,
                                                            N_FactPage page,
                                                            S_SchemaDef schemaDef,
                                                            File factsTableDirectory,
                                                            N_MeasureGroup measureGroup,
                                                            String nameForStats) {
        super(schemaDef, measureGroup, nameForStats);

        this.restoring = restoring;
        this.state.set(State.CREATED);

        this.page = page;
        this.storageIndex = new N_StorageFactIndex(schemaDef,
                measureGroup,
                nameForStats,
                factsTableDirectory);

        this.fullLoadContainer = new N_FactPageConciseBitmapArrayGutsContainer(schemaDef, measureGroup, nameForStats);
        this.incrLoadContainer = new N_FactPageConciseBitmapArrayGutsContainer(schemaDef, measureGroup, nameForStats);
    }

    @Override
    public void cleanupResources(OlapFileCleaner fileCleaner) {
        fullLoadContainer.cleanupResources(fileCleaner);
        incrLoadContainer.cleanupResources(fileCleaner);
    }

    /**
     * This container reports no on-disk index, so both file-size getters return 0.
     */
    @Override
    public boolean isIndexInFiles() {
        return false;
    }

    @Override
    public int getBitmapCount() {
        return fullLoadContainer.getBitmapCount();
    }

    @Override
    public long getBitmapsFilesSize() {
        return 0;
    }

    @Override
    public long getBitmapsFilesLostSize() {
        return 0;
    }

    @Override
    public long sizeOf() {
        return fullLoadContainer.sizeOf();
    }

    @Override
    public long serializedSizeOf() {
        return fullLoadContainer.serializedSizeOf();
    }

    @Override
    public void onPostProcessFacts(OlapBuilderContext context) {
        // When restoring, the full-load data arrives through restore, so there is nothing to
        // decompress.
        if (restoring) {
            return;
        }

        assertStorageIndex_NotCompleted("onPostProcessFacts");

        // Order matters. The index is closed first, then decompressed into the full-load
        // container, which is finished and compacted. APPENDED is set last, so the completed-state
        // checks keep failing until the container is ready.
        storageIndex.appendToMemberBitmapCompleted();
        storageIndex.decompress(context, page, fullLoadContainer);

        fullLoadContainer.onLoadCompleted(context::isCancelling);
        fullLoadContainer.compact();

        state.set(State.APPENDED);
    }

    @Override
    public void onLoadCompleted(N_CancellingContext context) {
        fullLoadContainer.onLoadCompleted(context);
        incrLoadContainer.onLoadCompleted(context);
    }

    @Override
    public void compact() {
        fullLoadContainer.compact();
        incrLoadContainer.compact();
    }

    @Override
    public void onDimensionChanged(N_BuildSchemaContext context, N_MeasureGroup measureGroup, S_SchemaDef schemaDef) {
        // Dimension changes are accepted only after loading and are applied to both containers.
        assertStorageIndex_Completed("(iLoad:onDimensionChanged)");

        fullLoadContainer.onDimensionChanged(context, measureGroup, schemaDef);
        incrLoadContainer.onDimensionChanged(context, measureGroup, schemaDef);
    }

    @Nullable
    @Override
    public OlapConciseBitmapArrayGuts getGutsForStats(int hierarchyIdx, int memberIndex) {
        return fullLoadContainer.getGutsForStats(hierarchyIdx, memberIndex);
    }

    @Nullable
    @Override
    public OlapFactsBitmap getForRead(int hierarchyIdx, int memberIdx) {
        // A redirect is looked up only when hollows exist, which avoids building a key in the
        // common case. Example: after duplicate(2, 10, 2, 11), getForRead(2, 11) reads the
        // full-load bitmap of (2, 10).
        OlapFactsBitmap fullLoad;
        if (!hollows.isEmpty()) {
            Hollow hollow = hollows.get(new Hollow(hierarchyIdx, memberIdx));
            if (hollow != null) {
                fullLoad = fullLoadContainer.getForRead(hollow.hierarchy, hollow.member);
            } else {
                fullLoad = fullLoadContainer.getForRead(hierarchyIdx, memberIdx);
            }
        } else {
            fullLoad = fullLoadContainer.getForRead(hierarchyIdx, memberIdx);
        }

        OlapFactsBitmap incrLoad = incrLoadContainer.getForRead(hierarchyIdx, memberIdx);

        // When only one of the two containers has a bitmap for the pair, that bitmap is returned
        // as is.
        if (incrLoad == null) {
            return fullLoad;
        }

        if (fullLoad == null) {
            return incrLoad;
        }

        throw new RuntimeException("NOT YET");
    }

    @Override
    public OlapFactsBitmapB getOrCreateBitmap(int tupleIndex, int hierarchyIdx, int memberIdx) {
        throw new RuntimeException("NOT YET");
    }

    /**
     * After loading, new bitmaps are created only in the incremental container; the full-load one
     * is never written here.
     */
    @Override
    public OlapFactsBitmapB getOrCreateBitmapMT(int tupleIndex, int hierarchyIdx, int memberIdx) {
        assertStorageIndex_Completed("(iLoad:getOrCreateBitmapMT)");

        return incrLoadContainer.getOrCreateBitmapMT(tupleIndex, hierarchyIdx, memberIdx);
    }

    /**
     * A redirect is recorded only if the source has a full-load bitmap. A later duplicate onto the
     * same target replaces the earlier redirect. The incremental container performs a real
     * duplicate.
     */
    @Override
    public void duplicate(int fromHierarchyIdx, int fromMemberIdx, int toHierarchyIdx, int toMemberIdx) {
        assertStorageIndex_Completed("(iLoad:duplicate)");

        OlapFactsBitmap b = fullLoadContainer.getForRead(fromHierarchyIdx, fromMemberIdx);
        if (b != null) {
            hollows.put(new Hollow(toHierarchyIdx, toMemberIdx), new Hollow(fromHierarchyIdx, fromMemberIdx));
        }

        incrLoadContainer.duplicate(fromHierarchyIdx, fromMemberIdx, toHierarchyIdx, toMemberIdx);
    }

    @Override
    public boolean isIndexingHierarchy(int hierarchyIdx) {
        assertStorageIndex_Completed("(isIndexingHierarchy)");

        // A hierarchy counts as indexed if either container indexes it.
        return (fullLoadContainer.isIndexingHierarchy(hierarchyIdx) || incrLoadContainer.isIndexingHierarchy(hierarchyIdx));
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        assertStorageIndex_Completed("save");
        assertBackup_NotRestoring("save");

        // marker
        out.writeInt(-1);

        // save hollows
        out.writeInt(hollows.size());
        // Each hollow is written as four ints: target hierarchy, target member, source hierarchy,
        // source member. restore reads them back in the same order.
        for(Map.Entry<Hollow, Hollow> entry : hollows.entrySet()) {
            Hollow key = entry.getKey();
            Hollow value = entry.getValue();
            out.writeInt(key.hierarchy);
            out.writeInt(key.member);
            out.writeInt(value.hierarchy);
            out.writeInt(value.member);
        }

        // The full-load container is written before the incremental one, and restore must read
        // them in that order.
        fullLoadContainer.save(context, out);
        incrLoadContainer.save(context, out);
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        assertBackup_Restoring("restore");

        // A first int of -1 selects the format with hollows and both containers. Any other value
        // is pushed back onto the stream, so the full-load restore reads it as its own data.
        int marker = in.readInt();
        if (marker == -1) {
            int hollowCount = in.readInt();
            for (int ii=0; ii<hollowCount; ii++) {
                int keyH = in.readInt();
                int keyM = in.readInt();
                int valueH = in.readInt();
                int valueM = in.readInt();
                hollows.put(new Hollow(keyH, keyM), new Hollow(valueH, valueM));
            }

            fullLoadContainer.restore(context, in);
            incrLoadContainer.restore(context, in);
        } else {
            // no marker: only the full-load container was saved
            in.readBackInt(marker);
            fullLoadContainer.restore(context, in);
        }

        // Both branches end in APPENDED, so post-load operations work without onPostProcessFacts.
        this.state.set(State.APPENDED);
    }

    /**
     * Allowed only before completion and never while restoring. Each call appends one batch task
     * at rowOffset to the storage index.
     */
    @Override
    public void appendToStorage(N_CancellingContext context, int rowOffset, N_StorageFactPageTask task) {
        assertStorageIndex_NotCompleted("appendToStorage");
        assertBackup_NotRestoring("appendToStorage");

        storageIndex.append(context, rowOffset, task);

        state.set(State.APPENDING);
    }

    /**
     * The reason text is joined directly to the message, with no separator.
     */
    private void assertStorageIndex_Completed(String reason) {
        if (state.get().ordinal() < State.APPENDED.ordinal()) {
            throw new RuntimeException("internal error: "+reason+"storage index not completed ["+state.get()+"]");
        }
    }

    private void assertStorageIndex_NotCompleted(String reason) {
        if (state.get().ordinal() >= State.APPENDED.ordinal()) {
            throw new RuntimeException("internal error: "+reason+"storage index completed ["+state.get()+"]");
        }
    }

    private void assertBackup_Restoring(String reason) {
        if (!restoring) {
            throw new RuntimeException("internal error: "+reason+"storage index not backup restoring");
        }
    }

    private void assertBackup_NotRestoring(String reason) {
        if (restoring) {
            throw new RuntimeException("internal error: "+reason+"storage index backup restoring");
        }
    }
}
