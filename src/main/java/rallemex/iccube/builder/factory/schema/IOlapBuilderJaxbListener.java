package rallemex.iccube.builder.factory.schema;

/**
 * A definition told before it is written to XML and after it is read from it (e.g. to fill
 * defaults the XML leaves out).
 */
public interface IOlapBuilderJaxbListener {

  void beforeMarshal();

  void afterUnmarshal();
}
