package rallemex.common.property;

import java.lang.reflect.Field;

/**
 * A named property of a bean class: its name is used by the editors and in validation messages.
 */
public abstract class CdProperty {

  /**
   * How the editors reach the value: through the bean's getter/setter or straight to its field.
   */
  public enum Access {
    PROPERTY,
    FIELD
  }

  private final Class<?> owner;
  private final String name;
  private final Access access;

  protected CdProperty(Class<?> owner, String name, Access access) {
    this.owner = owner;
    this.name = name;
    this.access = access;
  }

  public String getName() {
    return name;
  }

  public Access getAccess() {
    return access;
  }

  public abstract boolean isReadOnly();

  /**
   * The type the default editor is chosen for: the declared type of the bean's field.
   */
  public Class<?> getTypeForDefaultEditor() {
    for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        return field.getType();
      } catch (NoSuchFieldException ignored) {
      }
    }
    return String.class;
  }

  @Override
  public String toString() {
    return owner.getSimpleName() + "." + name;
  }
}
