package rallemex.common.gvi.json.serializer;

/**
 * A bean that writes its members as JSON (without the enclosing braces).
 */
public interface JsonWriteable {

  void write(JsonWriter writer);
}
