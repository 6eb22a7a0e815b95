/*
 * Defines what instruction preparation needs from its surrounding context. It supplies flags for
 * the kind of expression being prepared, limits on temporary tuple arrays, permissions, and
 * optional member and tuple filters. It offers lookups that resolve names to entities, functions,
 * intrinsic properties and as-named sets. As-named sets use a mark, push and reset sequence: the
 * token returned by markAsNamedSet is later handed to resetAsNamedSetToMark. Prepared references
 * are stored per OlapInstr and can be cleared. It also inherits the evaluation-exception and
 * cancelling contexts.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import org.jetbrains.annotations.Nullable;

public interface IOlapPrepareContext extends IOlapEvaluationExceptionContext, IOlapCancellingContext {

    /**
     * Gets the usage of the hosting context
     *
     * @return the usage of the hosting context.
     */
    String getUsage();

    /**
     * The three isFor flags let preparation adjust its behavior to the host expression:
     * authorization, sub-select or cell property.
     */
    boolean isForAuthExpression();

    boolean isForSubSelectExpression();

    boolean isForCellPropertyExpression();

    /**
     * How many temporary arrays of OlapTuple are allowed at the same time
     *
     * @return number of temporary arrays
     */
    int getInternalTupleListCount();

    /**
     * How many temporary arrays of OlapTuple are allowed at the same time for crossjoins
     *
     * @return number of temporary arrays
     */
    int getInternalTupleListCountCJ();

    /**
     * Get the instruction execution listener
     *
     * @return listener or {@code null}
     */
    OlapInstrExecListener getInstrExecListener();

    /**
     * Get the dimension permissions set for the caller
     *
     * @return permissions
     */
    IOlapDimensionsPermission getDimensionsPermissions();

    /**
     * Both filters are optional, so callers must handle null when no member or tuple filter is
     * set.
     */
    @Nullable
    OlapMemberFilter getMemberFilter();

    @Nullable
    OlapTupleFilter getMemberTupleFilter();

    /**
     * May return null, unlike the non-null lookups below, so callers must check before using the
     * member.
     */
    @Nullable
    OlapMember getNullableCurrentMember(OlapHierarchy hierarchy);

    OlapTupleDimensionalityCache getTupleDimensionalityCache();

    OlapProperties getRequestProperties();

    void assertEntityUsage(OlapEntityIdentifier identifier, OlapNonScalarEntity entity);

    String getUnderlyingCubeName(OlapNameContext nameContext);

    /**
     * Nullable, so a name that resolves to nothing must be handled by the caller.
     */
    @Nullable
    OlapEntity lookupCurrent(String name);

    /**
     * The mark may be null and is still a valid argument to resetAsNamedSetToMark, which accepts a
     * nullable mark.
     */
    @Nullable
    Object markAsNamedSet();

    void pushAsNameSet(OlapAsNamedSetPreparedInstr pInstr);

    void resetAsNamedSetToMark(@Nullable Object mark);

    OlapNonScalarEntity lookupAsNamedSet(String name);

    OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext,
                                                    int position,
                                                    OlapEntityIdentifier identifier);

    boolean isDimensionOrHierarchyPrefix(OlapEntityIdentifier identifier);

    /**
     * Each isMissing check returns a String or null, and a null result must be handled; these are
     * the dimension, hierarchy and level checks for an identifier.
     */
    @Nullable
    String isMissingDimension(OlapEntityIdentifier identifier);

    @Nullable
    String isMissingHierarchy(OlapEntityIdentifier identifier);

    @Nullable
    String isMissingLevel(OlapEntityIdentifier identifier);

    @Nullable
    OlapIntrinsicMemberProperty getIntrinsicProperty(String name);

    OlapMemberPropertyEvalContext getMemberPropertyEvalContext();

    @Nullable
    OlapDeclaredFunction lookupDeclaredFunction(String name);

    @Nullable
    OlapFunction lookupRegularFunction(String name);

    boolean isAcceptingFunctionCall(OlapFunction function);

    /**
     * Paired with onConstrainedViolation, whose type parameter lets a caller use its result
     * directly as a return value of any type.
     */
    boolean isConstrained();

    <T> T onConstrainedViolation();

    /**
     * clearReferences resets the per-instruction reference store that getReference and
     * setReference read and write.
     */
    void clearReferences();

    OlapPreparedInstrRef getReference(OlapInstr instr);

    OlapPreparedInstrRef setReference(OlapInstr instr);

    /**
     * Defaults to false; only implementations that override it report axis 0, in parallel with
     * OlapAxisInstr.isAxis0.
     */
    default boolean isAxis0() {
        return false;
    }
}
