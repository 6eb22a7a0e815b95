package rallemex.iccube.olap.entity.cmember;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * The calculated members declared on a schema or a cube, in their declaration order.
 */
public class OlapCalculatedMemberManager implements IOlapCalculatedMembers {

  private final List<OlapMember> members = new CopyOnWriteArrayList<>();

  public List<OlapMember> getMembers() {
    return members;
  }

  @Override
  public List<OlapMember> getVisibleCalculatedMembers(@Nullable OlapMemberFilter filter) {
    List<OlapMember> visible = new ArrayList<>();
    for (OlapMember member : members) {
      if (OlapMemberFilter.isVisible(filter, member)) {
        visible.add(member);
      }
    }
    return visible;
  }
}
