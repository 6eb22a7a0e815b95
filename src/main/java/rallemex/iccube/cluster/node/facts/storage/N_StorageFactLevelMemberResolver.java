/*
 * Resolves stored member indices to members of one level. Marker indices are handled by the base
 * class, and all other indices are looked up by data index in the level. A range given by two
 * indices expands to every member of the level between the two resolved ends, and each of those
 * members is passed to the callback with the row index.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

public class N_StorageFactLevelMemberResolver extends N_StorageFactMemberResolver {

	private final OlapLevel level;

	public N_StorageFactLevelMemberResolver(OlapHierarchy hierarchy, int levelDepth, OlapLevel level) {
		super(hierarchy, levelDepth);
		this.level = level;
	}

	@Override
	public OlapMember resolveMember(int index) {
		OlapMember unknownMember = resolveMemberForMarkerIndex(index);
		if(unknownMember != null) {
			return unknownMember;
		}
		// A non-negative index with no member in the level throws a RuntimeException.
		OlapMember member = level.getMemberAtDataIdx(index);
		if(member == null){
			throw new RuntimeException("internal error: unexpected missing member [" + index + "] in level " + level.getUniqueNameX());
		}
		return member;
	}

	@Override
	public void forEachInRangeFromTo(int fromIndex, int toIndex, int rowIndex, RangeFromToAction action) {
		OlapMember from = resolveMember(fromIndex);
		OlapMember to = resolveMember(toIndex);
		OlapMember[] members = hierarchy.doMultipleLookupByRangeEx(true, level, from, to);
		for(OlapMember member : members) {
			action.apply(rowIndex, member);
		}
	}
}
