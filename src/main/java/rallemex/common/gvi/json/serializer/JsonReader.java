package rallemex.common.gvi.json.serializer;

import rallemex.common.xml.CdLocaleXmlAdapter;

import java.util.Locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the members of a JSON object (as {@link JsonWriter} writes them); a member that is missing
 * or null reads as null.
 */
public class JsonReader {

  private final JsonObject json;

  public JsonReader(String json) {
    this(JsonParser.parseString(json).getAsJsonObject());
  }

  private JsonReader(JsonObject json) {
    this.json = json;
  }

  @Nullable
  private JsonElement get(String name) {
    JsonElement value = json.get(name);
    return value == null || value.isJsonNull() ? null : value;
  }

  @Nullable
  public String readString(String name) {
    JsonElement value = get(name);
    return value != null ? value.getAsString() : null;
  }

  @Nullable
  public Integer readInt(String name) {
    JsonElement value = get(name);
    return value != null ? value.getAsInt() : null;
  }

  @Nullable
  public Boolean readBoolean(String name) {
    JsonElement value = get(name);
    return value != null ? value.getAsBoolean() : null;
  }

  /**
   * A locale written as {@link Locale#toString()} (e.g. "en_US").
   */
  @Nullable
  public Locale readLocale(String name) {
    return new CdLocaleXmlAdapter().unmarshal(readString(name));
  }

  /**
   * The member as a JSON object.
   */
  @Nullable
  public JsonReader readObject(String name) {
    JsonElement value = get(name);
    return value != null ? new JsonReader(value.getAsJsonObject()) : null;
  }
}
