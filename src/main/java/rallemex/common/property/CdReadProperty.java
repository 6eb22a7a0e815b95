/*
 * A property reached through the bean's getter/setter that always reports itself read-only.
 */
package rallemex.common.property;

public class CdReadProperty extends CdProperty {

  public CdReadProperty(Class<?> owner, String name) {
    super(owner, name, Access.PROPERTY);
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }
}
