package json;

/**
 * Policy for representing {@link java.lang.Long} values in Json.
 */
public enum LongSerializationPolicy {
  /**
   * Even empty constant bodies create anonymous subclasses, so compare getDeclaringClass rather
   * than getClass.
   */
  DEFAULT {},

  STRING {}
}
