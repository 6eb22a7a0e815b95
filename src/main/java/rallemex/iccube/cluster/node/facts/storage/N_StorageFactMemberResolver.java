/*
 * Base class for turning stored member indices into members of one hierarchy at a fixed level
 * depth. Subclasses implement resolveMember and can use the shared marker check first. Range
 * expansion is rejected unless a subclass overrides it.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

public abstract class N_StorageFactMemberResolver {

	protected final OlapHierarchy hierarchy;

	private final int levelDepth;

	public N_StorageFactMemberResolver(OlapHierarchy hierarchy, int levelDepth) {
		this.hierarchy = hierarchy;
		this.levelDepth = levelDepth;
	}

	public int getLevelDepth() {
		return levelDepth;
	}

	public abstract OlapMember resolveMember(int index);

	@Nullable
	protected OlapMember resolveMemberForMarkerIndex(int index) {
		// The unknown-member marker maps to the dimension's unknown member for facts, and that
		// member must exist. Any other negative index throws. A non-negative index returns null,
		// which tells the caller to do its own lookup.
		if(index == N_StorageFactHierarchyIndex.MEMBER_INDEX_UNKNOWN_MEMBER_FOR_FACTS) {
			OlapMember unknownMember = hierarchy.getDimension().getUnknownMemberForFacts();
			if(unknownMember == null){
				throw new RuntimeException("internal error: unexpected missing unknown member in hierarchy " + hierarchy.getUniqueNameX());
			}
			return unknownMember;
		}
		if(index < 0) {
			throw new RuntimeException("internal error: unexpected member index [" + index + "] in hierarchy " + hierarchy.getUniqueNameX());
		}
		return null;
	}

	/**
	 * This default throws on any range call, so only resolvers that override it support range
	 * indices.
	 */
	public void forEachInRangeFromTo(int fromIndex, int toIndex, int rowIndex, RangeFromToAction action) {
		throw new RuntimeException("internal error: inconsistent member (range) index usage");
	}

	@FunctionalInterface
	public interface RangeFromToAction {

		void apply(int rowIndex, OlapMember member);

	}

}
