package json;

import util.type.TypeKey;

/**
 * Creates type adapters for set of related types.
 */
public interface TypeAdapterFactory {
  /**
   * Returns a type adapter for {@code type}.
   */
  TypeAdapter create(Gson gson, TypeKey type);
}
