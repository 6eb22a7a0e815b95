/*
 * Maps a stored member index back to its OlapMember for one hierarchy. Marker indices are handled
 * first by the superclass; other indices are looked up in the given table, and an index found in
 * neither throws.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import gnu.trove.TIntObjectHashMap;

public class N_StorageFactHierarchyMemberResolver extends N_StorageFactMemberResolver {
  private final TIntObjectHashMap<OlapMember> members;

  public N_StorageFactHierarchyMemberResolver(OlapHierarchy hierarchy, int levelDepth, TIntObjectHashMap<OlapMember> members) {
    super(hierarchy, levelDepth);
    this.members = members;
  }

  @Override
  public OlapMember resolveMember(int index) {
    OlapMember unknownMember;
    // A non-null result from the marker check is returned at once, without consulting the table.
    if((unknownMember = resolveMemberForMarkerIndex(index)) != null) {
      return unknownMember;
    }
    var member = members.get(index);
    if(member == null) {
      throw new RuntimeException("internal error: unexpected missing member [" + index + "] in hierarchy " + hierarchy.getUniqueNameX());
    }
    return member;
  }
}
