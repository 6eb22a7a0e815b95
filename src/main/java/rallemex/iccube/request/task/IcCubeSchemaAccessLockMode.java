package rallemex.iccube.request.task;

/**
 * How a request holds a schema while it runs: reading it (shared with other readers).
 */
public enum IcCubeSchemaAccessLockMode {
  READ
}
