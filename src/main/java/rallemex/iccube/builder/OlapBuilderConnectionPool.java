/*
 * Pools builder connections per data source for one build. acquire pops the most recently released
 * connection of that source, closing invalid ones as it goes; if none is left, it creates and
 * opens a new one. release pushes a valid connection back or closes an invalid one. All methods
 * synchronize on the pool.
 */
package rallemex.iccube.builder;

import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The opened connections of a build, per data source: a released connection is reused by the next
 * reader of the same source, unless it is invalid (then it is closed).
 */
public class OlapBuilderConnectionPool implements AutoCloseable {

  private final Map<IOlapBuilderDataSource<?>, Deque<IOlapBuilderConnection>> idle = new HashMap<>();

  @SuppressWarnings("unchecked")
  public synchronized <C extends IOlapBuilderConnection> C acquire(OlapRuntimeContext context, IOlapBuilderDataSource<C> dataSource) {
    Deque<IOlapBuilderConnection> connections = idle.get(dataSource);
    while (connections != null && !connections.isEmpty()) {
      IOlapBuilderConnection connection = connections.pop();
      if (!connection.isInvalid()) {
        return (C) connection;
      }
      connection.close();
    }
    // A new connection whose open throws a runtime exception is closed before the exception is
    // rethrown; it never enters the pool.
    C connection = dataSource.createConnection(context, false);
    try {
      connection.open(context);
    } catch (RuntimeException ex) {
      connection.close();
      throw ex;
    }
    return connection;
  }

  public synchronized void release(IOlapBuilderDataSource<?> dataSource, IOlapBuilderConnection connection) {
    if (connection.isInvalid()) {
      connection.close();
    } else {
      idle.computeIfAbsent(dataSource, ds -> new ArrayDeque<>()).push(connection);
    }
  }

  /**
   * Closes the idle connections.
   */
  @Override
  public synchronized void close() {
    // The map is cleared before the copied deques are closed, so no released connection can be
    // handed out again; connections still held by callers are not closed here.
    List<Deque<IOlapBuilderConnection>> all = new ArrayList<>(idle.values());
    idle.clear();
    all.forEach(connections -> connections.forEach(IOlapBuilderConnection::close));
  }
}
