/*
 * Error codes for the builder's file access and for JDBC driver and connection setup.
 */
package rallemex.iccube.builder.errors;

public enum OlapBuilderErrorCode implements IOlapBuilderErrorCode {
  IO_ERROR,
  JDBC_DRIVER_NOT_FOUND,
  JDBC_DRIVER_CANNOT_BE_INSTANTIATED,
  JDBC_CONNECTION_CANNOT_BE_CREATED,
}
