package rallemex.iccube.pub.role;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * Gives on-the-fly roles short unique names: one name for each tenant, namespace and full role
 * name, the same each time it is asked for. Keyed on strings only: the descriptions themselves
 * refuse equals and hashCode.
 */
public class OlapOnTheFlyRoleNameFactory {

  public static final OlapOnTheFlyRoleNameFactory INSTANCE = new OlapOnTheFlyRoleNameFactory();

  private final Map<String, String> names = new ConcurrentHashMap<>();
  private final AtomicInteger counter = new AtomicInteger();

  public String getOrCreateUniqueRoleName(@Nullable String tenant, IOlapOnTheFlyRoleDescription<?> description, String fullRoleName) {
    String nameSpace = description.getNameSpace();
    String key = (tenant == null ? "" : tenant) + "\n" + nameSpace + "\n" + fullRoleName;
    return names.computeIfAbsent(key, k -> nameSpace + counter.incrementAndGet());
  }
}
