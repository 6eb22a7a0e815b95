/*
 * Prepares a generic method call on an object. Each build converts every argument, then the
 * optional current object, into tree nodes and hands them to the helper, which the returned node
 * carries. Validation visits the arguments, then the current object.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericObjectMethodCall;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.method.OlapGenericObjectMethodHelper;
import rallemex.iccube.olap.eval.method.OlapMethodCallInstr;

import org.jetbrains.annotations.Nullable;

public class OlapGenericMethodPreparedInstr extends OlapPreparedInstr<OlapMethodCallInstr> {
  private final OlapGenericObjectMethodHelper helper;
  @Nullable
  private final OlapPreparedInstr currentObject;
  private final OlapPreparedInstr[] instrArgs;

  public OlapGenericMethodPreparedInstr(OlapMethodCallInstr instr, OlapGenericObjectMethodHelper helper, @Nullable OlapPreparedInstr currentObject, OlapPreparedInstr[] args) {
    super(instr);
    this.helper = helper;
    this.currentObject = currentObject;
    this.instrArgs = args;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    GFNode[] args = new GFNode[instrArgs.length];
    for(int ii=0; ii<instrArgs.length; ii++) {
      // Every argument is built for value evaluation, whatever the caller's flag is.
      args[ii] = instrArgs[ii].buildGFTree(context, true);
    }
    // The helper is a field, so each call of this method passes fresh nodes to the same helper
    // instance, which is then shared with the returned node.
    helper.addGFNodes(args);
    // With no current object, setCurrentObject is not called and the helper is left as it was.
    if(currentObject != null) {
      helper.setCurrentObject(currentObject.buildGFTree(context, true));
    }
    return new GFGenericObjectMethodCall(markedForValueEvaluation, instr, helper);
  }

  @Override
  protected void doValidate(GFContext context, OlapPreparedInstrValidationContext validated) {
    for(OlapPreparedInstr pInstr : instrArgs) {
      pInstr.validate(context, validated);
    }
    if(currentObject != null) {
      currentObject.validate(context, validated);
    }
  }
}
