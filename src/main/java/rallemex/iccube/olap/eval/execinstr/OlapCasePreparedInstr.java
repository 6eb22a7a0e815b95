/*
 * Base for CASE-style prepared instructions. It keeps the prepared WHEN/THEN pairs and an optional
 * ELSE and offers subclasses helpers that build their tree nodes. When the build context has an
 * instruction execution listener, each built part is wrapped in a labelled node. isScalar and
 * validation walk the same pairs and the ELSE.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCaseNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFWrappingNode;
import rallemex.iccube.olap.eval.scase.OlapCaseInstr;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCasePreparedInstr<T extends OlapCaseInstr> extends OlapPreparedInstr<T> {
  protected final OlapCaseInstr.WhenThenP[] whenThens;
  @Nullable
  protected final OlapPreparedInstr caseElse;

  public OlapCasePreparedInstr(T instr, OlapCaseInstr.WhenThenP[] whenThens, @Nullable OlapPreparedInstr caseElse) {
    super(instr);
    this.whenThens = whenThens;
    this.caseElse  = caseElse;
  }

  @Override
  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    // Only the THEN branches and the ELSE decide scalarity; the WHEN conditions are ignored. A
    // CASE with no pairs and no ELSE counts as scalar.
    for(int ii=0; ii<whenThens.length; ii++) {
      OlapCaseInstr.WhenThenP whenThen = whenThens[ii];
      if(!whenThen.then.isScalar(ctxt)) {
        return false;
      }
    }
    if((caseElse != null) && !caseElse.isScalar(ctxt)) {
      return false;
    }
    return true;
  }

  protected GFCaseNode.WhenThen[] buildWhenThensGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    GFCaseNode.WhenThen[] whenThensN = new GFCaseNode.WhenThen[whenThens.length];
    for(int ii=0; ii<whenThensN.length; ii++) {
      OlapCaseInstr.WhenThenP whenThen = whenThens[ii];
      // Conditions are always built for value evaluation, while results take the caller's flag.
      GFNode w = whenThen.when.buildGFTree(context, true);
      // The WHEN, THEN and ELSE wrappers are added only when a listener is present, so without one
      // the raw nodes go straight into the case node.
      if(context.hasInstrExecListener()) {
        w = new GFWrappingNode(w, "WHEN");
      }
      GFNode t = whenThen.then.buildGFTree(context, markedForValueEvaluation);
      if(context.hasInstrExecListener()) {
        t = new GFWrappingNode(t, "THEN");
      }
      whenThensN[ii] = new GFCaseNode.WhenThen(w, t);
    }
    return whenThensN;
  }

  @Nullable
  protected GFNode buildCaseElseGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // Returns null when there is no ELSE, and then no wrapper is added either.
    GFNode e = caseElse != null ? caseElse.buildGFTree(context, markedForValueEvaluation) : null;
    if(e != null) {
      if(context.hasInstrExecListener()) {
        e = new GFWrappingNode(e, "ELSE");
      }
    }
    return e;
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    // Order is each WHEN then its THEN, pair by pair, and the ELSE last.
    for(OlapCaseInstr.WhenThenP whenThen : whenThens) {
      whenThen.when.validate(context, validated);
      whenThen.then.validate(context, validated);
    }
    if(caseElse != null) {
      caseElse.validate(context, validated);
    }
  }
}
