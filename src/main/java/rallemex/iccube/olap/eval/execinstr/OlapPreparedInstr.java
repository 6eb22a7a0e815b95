/*
 * Base of the prepared instructions. It keeps the source instruction and turns it into a GF node
 * tree that is built and executed on demand. eval builds the tree anew on each call through the
 * subclass's buildGFTree, asks the root node for a tuple evaluator and executes it, while the
 * context records this instruction as current. The quick conversions come in pairs: a to... method
 * may be called only after the matching is...Applicable check returns true, and the defaults here
 * decline. validate runs the subclass's doValidate with one shared validation context.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapSelectCalculatedMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCalcMemberEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class OlapPreparedInstr<T extends OlapInstr> {
  protected final T instr;

  public OlapPreparedInstr(T instr) {
    this.instr = instr;
  }

  protected OlapPreparedInstr(OlapPreparedInstr<T> other) {
    this.instr = other.instr;
  }

  public OlapInstrLocationRange getLocationRange() {
    return instr.getLocationRange();
  }

  /**
   * Error contexts always use the English locale and the default naming values, whatever the
   * settings of the running query.
   */
  public IOlapEvaluationExceptionContext createErrorContext() {
    return instr.createErrorContext(Locale.ENGLISH, OlapNameContext.DEFAULT_VALUES, false);
  }

  public String typeForError() {
    return instr.typeForError();
  }

  protected boolean isDebugged() {
    return false;
  }

  public boolean isNullLiteral() {
    return false;
  }

  public boolean isTupleOrLiteral() {
    return isTuple() || isLiteral();
  }

  public boolean isTuple() {
    return false;
  }

  public boolean isLiteral() {
    return false;
  }

  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    return isTupleOrLiteral();
  }

  /**
   * @return estimated size of the set, can be accurate or not. <code>null</code> if the size is undefined.
   */
  @Nullable
  public Long getSetFastEstimatedSize() {
    return null;
  }

  public OlapEntity eval(GFContext context, boolean markedForValueEvaluation) {
    OlapInstrExecListener listener = context.getInstrExecListener();
    // The listener path needs both a listener and isDebugged returning true; the default returns
    // false, so only subclasses that override it are reported to the listener.
    if (listener != null && isDebugged()) {
      return doEvalAndListen(context, markedForValueEvaluation, listener);
    }
    return doEval(context, markedForValueEvaluation);
  }

  /**
   * The listener gets a begin call and then either the result or the exception; the exception is
   * rethrown unchanged.
   */
  private OlapEntity doEvalAndListen(GFContext context, boolean markedForValueEvaluation, OlapInstrExecListener listener) {
    listener.beginPreparedInstrExecute(this);
    try {
      OlapEntity entity = doEval(context, markedForValueEvaluation);
      listener.endPreparedInstrExecute(this, entity);
      return entity;
    } catch (RuntimeException ex) {
      listener.endPreparedInstrExecuteOnError(this, ex);
      throw ex;
    }
  }

  private OlapEntity doEval(GFContext context, boolean markedForValueEvaluation) {
    // push returns the previously current instruction, and the finally block restores it even when
    // building or executing throws, so nested evaluations unwind in order.
    OlapPreparedInstr prev = context.pushCurrentInstruction(this);
    try {
      // The build context records whether a listener is attached; subclasses such as the switch
      // case check it to add wrapping nodes.
      GFNode tree = buildGFTree(new GFNodeBuildContext(context.hasInstrExecListener()), markedForValueEvaluation);
      GFTupleEvaluator evaluator = tree.getTupleEvaluator(context);
      return tree.execute(context, evaluator);
    } finally {
      context.popCurrentInstruction(prev);
    }
  }

  public abstract GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation);

  public boolean isQuickToMemberApplicable(IOlapPrepareContext context) {
    return false;
  }

  /**
   * Callers must check isQuickToMemberApplicable first; this default throws.
   */
  public OlapMember toQuickNullableMember(IOlapPrepareContext context) {
    throw new CdDoNotCallMeProgrammingException();
  }

  public boolean isQuickToTupleApplicable(IOlapPrepareContext context) {
    return false;
  }

  public OlapTuple toQuickTuple(IOlapPrepareContext context) {
    throw new CdDoNotCallMeProgrammingException();
  }

  public boolean isQuickToListSetApplicable(IOlapPrepareContext context) {
    return false;
  }

  public OlapListTupleSet toQuickListSet(IOlapPrepareContext context) {
    throw new CdDoNotCallMeProgrammingException();
  }

  public String toStringForDebugger() {
    return "(P) " + instr.toStringForDebugger();
  }

  /**
   * Subclasses override doValidate, not this method; the default doValidate checks nothing.
   */
  public void validate(GFContext context, OlapPreparedInstrValidationContext validated) {
    doValidate(context, validated);
  }

  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
  }

  protected static void validateCalcMember(GFContext context, OlapPreparedInstrValidationContext validated, OlapMember member) {
    // check/validate calculated member formula
    if (member instanceof OlapSelectCalculatedMember cm && !validated.containsCalcMember(cm)) {
      validated.addCalcMember(cm);
      GFCalcMemberEvalContext cContext = context.asCalcMemberEvalContext();
      OlapInstr<?> formula = cm.getFormula();
      // The formula is prepared in the calculated-member evaluation context, but its validation
      // continues with the original context.
      OlapPreparedInstr prepared = formula.prepare(cContext);
      prepared.validate(context, validated);
    }
  }
}
