package rallemex.common.property;

public class CdReadWriteProperty extends CdProperty {

  public CdReadWriteProperty(Class<?> owner, String name) {
    this(owner, name, true);
  }

  public CdReadWriteProperty(Class<?> owner, String name, boolean mandatory) {
    super(owner, name, mandatory, Access.PROPERTY);
  }

  public CdReadWriteProperty(Class<?> owner, String name, Access access) {
    super(owner, name, true, access);
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }
}
