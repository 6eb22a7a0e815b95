package rallemex.iccube.builder.model.impl.hierarchy;

/**
 * How the unique names of hierarchies are written: with their dimension ("[Time].[Calendar]").
 */
public enum OlapBuilderHierarchyUniqueNameStyle {
  DIMENSION_HIERARCHY
}
