package json;

import java.lang.reflect.Type;

/**
 * Interface representing a custom serializer that converts objects into {@link JsonElement}s.
 */
public interface JsonSerializer {
  /**
   * Converts the given object into a JsonElement.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual type (fully genericized version) of the source object.
   * @param context the serialization context.
   * @return a JsonElement corresponding to the specified object.
   */
  JsonElement serialize(Object src, Type typeOfSrc, SerializationContext context);
}
