/*
 * Records what one validation pass has already visited, in two independent sets, one for
 * calculated members and one for declared functions. Lookups rely on the equals and hashCode of
 * the stored objects, and adding an entry that is already present changes nothing.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.member.OlapSelectCalculatedMember;

import java.util.HashSet;
import java.util.Set;

public class OlapPreparedInstrValidationContext {
  private final Set<OlapSelectCalculatedMember> calcMembers = new HashSet<>();
  private final Set<OlapPreparedInstr> declFunctions = new HashSet<>();

  public boolean containsCalcMember(OlapSelectCalculatedMember cm) {
    return calcMembers.contains(cm);
  }

  public void addCalcMember(OlapSelectCalculatedMember cm) {
    calcMembers.add(cm);
  }

  public boolean containsDeclaredFunction(OlapPreparedInstr df) {
    return declFunctions.contains(df);
  }

  public void addDeclaredFunction(OlapPreparedInstr df) {
    declFunctions.add(df);
  }
}
