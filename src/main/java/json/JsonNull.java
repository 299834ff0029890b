package json;

/**
 * A class representing a Json null.
 */
public final class JsonNull extends JsonElement {
  /**
   * singleton instance for Json null
   */
  public static final JsonNull INSTANCE = new JsonNull();

  /**
   * Any JsonNull equals any other, not only INSTANCE, and all share one hash code.
   */
  @Override
  public boolean equals(Object obj) {
    return this == obj || obj instanceof JsonNull;
  }

  @Override
  public int hashCode() {
    return JsonNull.class.hashCode();
  }
}
