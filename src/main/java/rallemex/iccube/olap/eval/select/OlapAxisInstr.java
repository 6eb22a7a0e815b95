/*
 * Represents one axis of a parsed MDX select as an instruction node. It holds the source axis
 * clause, the axis name and whether NON EMPTY was given, plus either a list of requested dimension
 * properties or a flag asking for all member properties. It owns a single child instruction that
 * produces the axis content. Visiting descends into that child only when the visitor accepts this
 * node. Preparing first prepares the child, then wraps the result together with this node in an
 * OlapAxisPreparedInstr.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryAxisClause;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.eval.execinstr.OlapAxisPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapAxisEvaluationContext;
import lombok.Getter;

import java.util.Collections;
import java.util.List;

public class OlapAxisInstr extends OlapExecutedWithPreparedInstr<OlapAxisEvaluationContext> {
    private final MdxSelectQueryAxisClause mdxEntity;
    private final OlapResAxisName          name;
    private final boolean                  hasNonEmptyKeyword;
    @Getter
    private final List<OlapEntityIdentifier>
            dimProperties;
    @Getter
    private final boolean                  allMemberProperties;

    @Getter
    private OlapInstr content;

    /**
     * The two constructors set the property fields in opposite ways: this one fixes
     * allMemberProperties to false, and the other sets dimProperties to an empty list.
     */
    public OlapAxisInstr(MdxSelectQueryAxisClause mdxEntity,
                         OlapInstrLocationRange range,
                         OlapResAxisName name,
                         boolean hasNonEmptyKeyword,
                         OlapInstr content,
                         List<OlapEntityIdentifier> dimProperties) {
        super(range);
        this.mdxEntity = mdxEntity;
        this.name = name;
        this.hasNonEmptyKeyword = hasNonEmptyKeyword;
        this.dimProperties = dimProperties;
        this.allMemberProperties = false;
        // Runs last so that every field is assigned before the child is linked back to this axis;
        // a null content throws NullPointerException inside setupContent.
        setupContent(content);
    }

    public OlapAxisInstr(MdxSelectQueryAxisClause mdxEntity,
                         OlapInstrLocationRange range,
                         OlapResAxisName name,
                         boolean hasNonEmptyKeyword,
                         OlapInstr content,
                         boolean allMemberProperties) {
        super(range);
        this.mdxEntity = mdxEntity;
        this.name = name;
        this.hasNonEmptyKeyword = hasNonEmptyKeyword;
        this.dimProperties = Collections.emptyList();
        this.allMemberProperties = allMemberProperties;
        setupContent(content);
    }

    @Override
    public String typeForError() {
        return "AXIS";
    }

    private void setupContent(OlapInstr content) {
        this.content = content;
        // The child receives this axis as its parent, so the instruction tree can be walked upward
        // from the content.
        this.content.setParent(this);
    }

    public boolean isAxes() {
        return name.isAxes();
    }

    public boolean isFromFilterBy() {
        return mdxEntity.isFromFilterBy();
    }

    public MdxSelectQueryAxisClause getMdxEntity() {
        return mdxEntity;
    }

    public OlapResAxisName getName() {
        return name;
    }

    public boolean hasNonEmptyKeyword() {
        return hasNonEmptyKeyword;
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The visitor's boolean answer controls the descent: when it returns false, the content
        // subtree is not visited.
        if (v.visit(this)) {
            content.accept(v);
        }
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The child is prepared before the wrapper is built, so the OlapAxisPreparedInstr receives
        // already prepared content.
        OlapPreparedInstr pContent = content.prepare(context);
        return new OlapAxisPreparedInstr(this, pContent);
    }

    @Override
    public String toStringForDebugger() {
        return "On " + name.toString();
    }

    @Override
    public String toString() {
        return name.toString();
    }

    public boolean isAxis0() {
        // Both conditions must hold. For example, a clause coming from a filter-by with axis
        // number 0 gives false, and a regular clause numbered 1 also gives false.
        return !mdxEntity.isFromFilterBy() && name.getNumber() == 0L;
    }
}
