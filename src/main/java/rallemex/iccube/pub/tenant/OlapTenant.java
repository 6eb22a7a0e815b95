/*
 * A serializable tenant known by a fixed name, which is also its text form.
 */
package rallemex.iccube.pub.tenant;

import java.io.Serializable;

/**
 * A tenant of a multi-tenant server.
 */
public class OlapTenant implements Serializable {

  private final String name;

  public OlapTenant(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
