/*
 * Prepared form of a set whose tuples are already known as a list. It reports the quick list-set
 * path as applicable and returns the stored set directly, and it builds a GFListTupleSetNode
 * around that same set. Validation visits every member of every tuple so that calculated members
 * used in the list are checked.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFListTupleSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.set.OlapSetInstr;

import java.util.List;

public class OlapListTupleSetPreparedInstr extends OlapSetPreparedInstr {
  private final OlapListTupleSet set;

  public OlapListTupleSetPreparedInstr(OlapSetInstr instr, OlapListTupleSet set) {
    super(instr);
    this.set = set;
  }

  @Override
  public boolean isQuickToListSetApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public OlapListTupleSet toQuickListSet(IOlapPrepareContext context) {
    return set;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    return new GFListTupleSetNode(markedForValueEvaluation, instr, set);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    // A set of two tuples with three members each leads to six validateCalcMember calls; an empty
    // set validates nothing.
    List<OlapTuple> tuples = set.getTuples();
    for (OlapTuple tuple : tuples) {
      int size = tuple.getMemberCount();
      for (int tt = 0; tt < size; tt++) {
        OlapMember member = tuple.getMember(tt);
        // Members that are not select calculated members are ignored by validateCalcMember.
        validateCalcMember(context, validated, member);
      }
    }
  }
}
