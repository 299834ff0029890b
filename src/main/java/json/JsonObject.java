package json;

import support.OrderedMap;

import java.util.Set;

/**
 * A class representing an object type in Json. An object consists of name-value pairs
 * where names are strings, and values are any other type of {@link JsonElement}s. This
 * allows for a creating a tree of JsonElements.
 *
 * <p>Members are added with {@link #add(String, JsonElement)}; adding a member under an
 * existing name replaces its value.</p>
 */
public final class JsonObject extends JsonElement {
  private final OrderedMap entries =
      new OrderedMap();

  @Override
  public boolean equals(Object o) {
    return (o == this) || (o instanceof JsonObject
        && ((JsonObject) o).entries.equals(entries));
  }

  /**
   * The hash comes from the member map alone, matching equals, which compares only that map.
   */
  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  /**
   * Adds a member, which is a name-value pair, to self. The name must
   * be a String, but the value can be an arbitrary JsonElement; a null
   * value is stored as {@link JsonNull#INSTANCE}.
   *
   * @param property name of the member.
   * @param value the member object.
   */
  public void add(String property, JsonElement value) {
    // A null value is stored as JsonNull.INSTANCE, so the map never holds null values.
    if (value == null) {
      value = JsonNull.INSTANCE;
    }
    // Putting a member under an existing name replaces the earlier value.
    entries.put(property, value);
  }

  /**
   * Returns a set of members of this object.
   *
   * @return a set of members of this object.
   */
  public Set entrySet() {
    return entries.entrySet();
  }
}
