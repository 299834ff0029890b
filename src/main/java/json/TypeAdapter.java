package json;

import com.google.gson.internal.bind.JsonTreeWriter;

import stream.JsonReader;
import stream.JsonToken;
import stream.JsonWriter;

import java.io.IOException;

/**
 * Converts Java objects to and from Json.
 */
public abstract class TypeAdapter {

  /**
   * Writes one Json value (an array, object, string, number, true, false or
   * null) for {@code value}.
   * 
   * @param value the Java object to write. May be null.
   */
  public abstract void write(JsonWriter out, Object value) throws IOException;

  /**
   * Converts {@code value} to a Json tree.
   */
  public final JsonElement toJsonTree(Object value) {
    try {
      // The tree writer builds the result in memory. Any IOException it raises is rethrown
      // unchecked as JsonIoException.
      JsonTreeWriter jsonWriter = new JsonTreeWriter();
      write(jsonWriter, value);
      return jsonWriter.get();
    } catch (IOException e) {
      throw new JsonIoException(e);
    }
  }

  /**
   * Reads one Json value (an array, object, string, number, true, false or
   * null) and converts it to a Java object. Returns the converted object.
   *
   * @return the converted Java object. May be null.
   */
  public abstract Object read(JsonReader in) throws IOException;

  /**
   * Returns a new type adapter that can handle nulls by wrapping this type
   * adapter.
   */
  public final TypeAdapter nullSafe() {
    return new TypeAdapter() {
      @Override public void write(JsonWriter out, Object value) throws IOException {
        // Null is written here, so the wrapped adapter never receives a null value.
        if(value == null) {
          out.nullValue();
        } else {
          TypeAdapter.this.write(out, value);
        }
      }
      @Override public Object read(JsonReader in) throws IOException {
        // The null token is consumed before returning, so the reader moves past it. The wrapped
        // adapter never sees a NULL token.
        if(in.peek() == JsonToken.NULL) {
          in.nextNull();
          return null;
        }
        return TypeAdapter.this.read(in);
      }
    };
  }
}
