/*
 * Reads a compressed hierarchy index file one batch at a time through an inflater stream. init
 * opens the file and checks a header made of a magic number, a version, a link type ordinal and a
 * hierarchy index. next then decodes one batch record per call until it reads the footer marker,
 * and done closes the stream. A running row offset gives each batch the index of its first row, so
 * batches must be read in file order.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.util.IOUtils;
import org.jetbrains.annotations.Nullable;

public class N_StorageFactIndexDecompressor {

	/**
	 * One decoded batch. Exactly one of memberIndices (one index per row) or memberIndicesA (an
	 * array of indices per row) is set, chosen by the record's flag.
	 */
	public static class Batch {
		public final OlapBuilderDataViewLinksType linkType;
		public final int rowOffset;
		public final int levelDepth;
		public final @Nullable int[] memberIndices;
		public final @Nullable int[][] memberIndicesA;

		public Batch(OlapBuilderDataViewLinksType linkType, int rowOffset, int levelDepth, @Nullable int[] memberIndices, @Nullable int[][] memberIndicesA) {
			this.linkType = linkType;
			this.rowOffset = rowOffset;
			this.levelDepth = levelDepth;
			this.memberIndices = memberIndices;
			this.memberIndicesA = memberIndicesA;
		}

		/**
		 * Returns the batch's row count from whichever array is set, or 0 if both are null, a case
		 * next never creates.
		 */
		public int length() {
			return memberIndices != null ? memberIndices.length
				: memberIndicesA != null ? memberIndicesA.length
				: 0;
		}
	}

	private final int hierarchyIdx;

	private final File hierarchyFile;

	/**
	 * Null before init and again after the footer has been read.
	 */
	private DataInputStream in;

	private OlapBuilderDataViewLinksType linkType;

	/**
	 * Total rows across all batches returned since init.
	 */
	private int rowOffset;

	public N_StorageFactIndexDecompressor(int hierarchyIdx, File hierarchyFile) {
		this.hierarchyIdx = hierarchyIdx;
		this.hierarchyFile = hierarchyFile;
	}

	public void init() {
		try {
			FileInputStream underlying = new FileInputStream(hierarchyFile);
			in = new DataInputStream(N_StorageFactIndexCompressorUtils.createInflaterStream(underlying));
			int magic = in.readInt();
			if (magic != N_StorageFactHierarchyIndex.MAGIC_NUMBER) {
				throw new RuntimeException("internal error: unexpected magic number [" + magic + "][" + N_StorageFactHierarchyIndex.MAGIC_NUMBER + "]");
			}
			int version = in.readInt();
			if (version != N_StorageFactHierarchyIndex.VERSION) {
				throw new RuntimeException("internal error: unexpected version number [" + version + "][" + N_StorageFactHierarchyIndex.VERSION + "]");
			}
			// The link type is stored as an enum ordinal. An ordinal out of range throws
			// ArrayIndexOutOfBoundsException.
			linkType = OlapBuilderDataViewLinksType.values()[in.readInt()];
			int hIdx = in.readInt();
			if (hIdx != hierarchyIdx) {
				throw new RuntimeException("internal error: unexpected hierarchy index [" + hIdx + "][" + hierarchyIdx + "]");
			}
			rowOffset = 0;
		}
		catch (IOException ex){
			throw new RuntimeException(ex);
		}
	}

	public @Nullable Batch next(){
		try {
			// Returning null when no stream is open lets calls after the footer end quietly
			// instead of failing.
			if (in == null) {
				return null;
			}
			// The first int is either a row count or the footer marker. Because the footer is
			// checked first, a row count equal to FOOTER cannot be written.
			int batchRowCount = in.readInt();
			if (batchRowCount == N_StorageFactHierarchyIndex.FOOTER) {
				IOUtils.closeQuietly(in);
				in = null;
				return null;
			}
			int levelDepth = in.readInt();
			// After the count come the level depth and a flag, where 1 means each row holds an
			// array of member indices. Then each row has either one int, or a length followed by
			// that many ints.
			boolean membersA = in.readInt() == 1;
			int[] batch = !membersA ? new int[batchRowCount] : null;
			int[][] batchA = membersA ? new int[batchRowCount][] : null;
			for (int ii = 0; ii < batchRowCount; ii++) {
				if (!membersA) {
					batch[ii] = in.readInt();
				}
				else {
					batchA[ii] = new int[in.readInt()];
					for (int mm = 0; mm < batchA[ii].length; mm++) {
						batchA[ii][mm] = in.readInt();
					}
				}
			}
			Batch batchD = new Batch(linkType, rowOffset, levelDepth, batch, batchA);
			// Example: batches of 3 and 5 rows get offsets 0 and 3, leaving rowOffset at 8.
			rowOffset += batchD.length();
			return batchD;
		}
		catch (IOException ex){
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The stream is closed here, but the field is not cleared.
	 */
	public void done(){
		IOUtils.closeQuietly(in);
	}

}
