package rallemex.common.gvi.json.serializer;

import com.google.gson.JsonPrimitive;

import org.jetbrains.annotations.Nullable;

/**
 * Writes JSON text: raw pieces (e.g. the separators) and named members, values quoted and escaped.
 * {@link #toString()} answers the text written so far.
 */
public class JsonWriter {

  private final StringBuilder json = new StringBuilder();

  /**
   * Writes the text as is (e.g. "{", ",").
   */
  public JsonWriter write(String raw) {
    json.append(raw);
    return this;
  }

  public JsonWriter write(String name, @Nullable String value) {
    return name(name).write(value == null ? "null" : new JsonPrimitive(value).toString());
  }

  public JsonWriter write(String name, int value) {
    return name(name).write(String.valueOf(value));
  }

  public JsonWriter write(String name, boolean value) {
    return name(name).write(String.valueOf(value));
  }

  /**
   * Writes the value as a JSON object: its members within braces.
   */
  public JsonWriter write(String name, @Nullable JsonWriteable value) {
    name(name);
    if (value == null) {
      return write("null");
    }
    write("{");
    value.write(this);
    return write("}");
  }

  private JsonWriter name(String name) {
    return write(new JsonPrimitive(name).toString()).write(":");
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
