/*
 * A writable bean property, reached through the getter and setter unless another access is given.
 */
package rallemex.common.property;

public class CdReadWriteProperty extends CdProperty {

  public CdReadWriteProperty(Class<?> owner, String name) {
    this(owner, name, true);
  }

  public CdReadWriteProperty(Class<?> owner, String name, boolean mandatory) {
    super(owner, name, Access.PROPERTY);
  }

  /**
   * Passing Access.FIELD makes the editors reach the bean's field directly.
   */
  public CdReadWriteProperty(Class<?> owner, String name, Access access) {
    super(owner, name, access);
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }
}
