package rallemex.iccube.olap.entity.properties.member;

import rallemex.iccube.builder.type.OlapBuilderInputType;

/**
 * A property the schema defines on the members of a level: its name, the type of its values, and
 * whether it is an attribute (a hierarchy of its own).
 */
public class OlapUserDefinedMemberProperty {

  private final String name;
  private final OlapBuilderInputType inputType;
  private final boolean attribute;

  public OlapUserDefinedMemberProperty(String name, OlapBuilderInputType inputType, boolean attribute) {
    this.name = name;
    this.inputType = inputType;
    this.attribute = attribute;
  }

  public String getName() {
    return name;
  }

  public OlapBuilderInputType getInputType() {
    return inputType;
  }

  public boolean isAttribute() {
    return attribute;
  }
}
