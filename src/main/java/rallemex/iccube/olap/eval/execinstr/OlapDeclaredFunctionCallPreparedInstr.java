/*
 * Prepares a call to a declared function: the arguments are built per call, while the body is
 * shared through a reference. Within one build context the body tree is built once and reused by
 * every call to the same body. Within one validation context the body is validated once, though
 * every call's arguments are validated.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFDeclaredFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeRef;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class OlapDeclaredFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {
  private final OlapPreparedInstrRef bodyRef;

  public OlapDeclaredFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args, OlapPreparedInstrRef bodyRef) {
    super(functionCallInstr, functionCallArgInstrs, function, args);
    this.bodyRef = bodyRef;
  }

  @Override
  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    // Scalarity comes from the referenced body alone, not from the arguments.
    return bodyRef.isScalar(ctxt);
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    GFNode[] nArgs = createArgsGFTree(context);
    OlapPreparedInstr bodyI = bodyRef.getReferenced();
    GFNodeRef nBodyRef = context.getReference(bodyI);
    // The reference is registered before the body is built, so a call to this same body met while
    // building it finds the reference and does not rebuild it; the body is attached only once its
    // build finishes.
    if(nBodyRef == null) {
      nBodyRef = context.setReference(bodyI);
      // The body is always built without value evaluation, whatever flag the caller passes.
      boolean bodyMarkedForValueEvaluation = false;
      GFNode body = bodyI.buildGFTree(context, bodyMarkedForValueEvaluation);
      nBodyRef.setReferenced(body);
    }
    return buildGFTree(markedForValueEvaluation, nArgs, nBodyRef);
  }

  /**
   * Subclasses can override this overload to return a different node type while reusing the
   * argument and body handling above.
   */
  protected GFNode buildGFTree(boolean markedForValueEvaluation, GFNode[] args, GFNodeRef bodyRef) {
    return new GFDeclaredFunctionCallNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, bodyRef);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    // The call's arguments first, then the body.
    super.doValidate(context, validated);
    OlapPreparedInstr ref = bodyRef.getReferenced();
    // The body is recorded before it is validated, so a recursive call reached during its
    // validation skips it instead of looping.
    if(!validated.containsDeclaredFunction(ref)) {
      validated.addDeclaredFunction(ref);
      ref.validate(context, validated);
    }
  }
}
