package json;

import support.Checks;
import support.LazilyParsedNumber;

import java.math.BigInteger;

/**
 * A class representing a Json primitive value. A primitive value
 * is either a String, a Java primitive, or a Java primitive
 * wrapper type.
 */
public final class JsonPrimitive extends JsonElement {
  // Primitive and wrapper types accepted as values
  private static final Class[] PRIMITIVE_TYPES = {
      int.class, long.class, short.class, float.class, double.class, byte.class, boolean.class, char.class,
      Integer.class, Long.class, Short.class, Float.class, Double.class, Byte.class, Boolean.class, Character.class
  };

  private Object value;

  /**
   * Create a primitive containing a boolean value.
   * 
   * @param bool the value to create the primitive with.
   */
  public JsonPrimitive(Boolean bool) {
    setValue(bool);
  }

  /**
   * Create a primitive containing a {@link Number}.
   * 
   * @param number the value to create the primitive with.
   */
  public JsonPrimitive(Number number) {
    setValue(number);
  }

  /**
   * Create a primitive containing a String value.
   * 
   * @param string the value to create the primitive with.
   */
  public JsonPrimitive(String string) {
    setValue(string);
  }

  /**
   * Only BigInteger, Long, Integer, Short and Byte count as integral. Float, Double and any other
   * Number take the floating-point path in equals and hashCode.
   */
  private static boolean isIntegral(JsonPrimitive primitive) {
    if (primitive.value instanceof Number) {
      Number number = (Number) primitive.value;
      return number instanceof BigInteger
          || number instanceof Long || number instanceof Integer
          || number instanceof Short || number instanceof Byte;
    }
    return false;
  }

  /**
   * A null target throws NullPointerException at getClass, so the constructors reject null through
   * here.
   */
  private static boolean isPrimitiveOrString(Object target) {
    if (target instanceof String) {
      return true;
    }

    Class classOfPrimitive = target.getClass();
    for (Class standardPrimitive : PRIMITIVE_TYPES) {
      // Entries like int.class never match a runtime class, because getClass returns the wrapper
      // type. Only the wrapper entries can match.
      if (standardPrimitive.isAssignableFrom(classOfPrimitive)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getAsInt() {
    // Numbers truncate through intValue, so 3.9 gives 3. Strings go through Integer.parseInt, so
    // "3.9" or a boolean's "true" throws NumberFormatException.
    return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    JsonPrimitive other = (JsonPrimitive) obj;
    if (value == null) {
      return other.value == null;
    }
    // Integral values compare as long, so Integer 5 equals Long 5.
    if (isIntegral(this) && isIntegral(other)) {
      if (value instanceof BigInteger || other.value instanceof BigInteger) {
        return getAsBigInteger(this).equals(getAsBigInteger(other));
      }
      return getAsNumber().longValue() == other.getAsNumber().longValue();
    }
    // Mixed numbers compare as doubles, so Integer 1 equals Double 1.0.
    if (value instanceof Number && other.value instanceof Number) {
      double a = getAsNumber().doubleValue();
      // two NaN values count as equal
      double b = other.getAsNumber().doubleValue();
      return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }
    // Strings and booleans compare by value. A String "1" never equals a Number 1.
    return value.equals(other.value);
  }

  private static BigInteger getAsBigInteger(JsonPrimitive primitive) {
    return primitive.value instanceof BigInteger
        ? (BigInteger) primitive.value : BigInteger.valueOf(primitive.getAsNumber().longValue());
  }

  @Override
  public int hashCode() {
    if (value == null) {
      return 31;
    }
    long value;
    if (isIntegral(this)) {
      value = Double.doubleToLongBits(getAsNumber().doubleValue());
    } else {
      if (this.value instanceof Number) {
        value = Double.doubleToLongBits(getAsNumber().doubleValue() + 0.0);
      } else {
        return this.value.hashCode();
      }
    }
    // Folds the high 32 bits into the low ones the way Long.hashCode does.
    return (int)(value ^ (value >>> 32));
  }

  /**
   * Returns this value as a boolean, parsing its string form if it is not a Boolean.
   *
   * @return this value as a boolean.
   */
  public boolean getAsBoolean() {
    if (isBoolean()) {
      return getAsBooleanWrapper();
    } else {
      // Boolean.parseBoolean is true only for "true", ignoring case. Numbers and other strings
      // give false.
      return Boolean.parseBoolean(getAsString());
    }
  }

  /**
   * convenience method to get this element as a {@link Boolean}.
   *
   * @return get this element as a {@link Boolean}.
   */
  /*package*/
  Boolean getAsBooleanWrapper() {
    // The cast fails on non-Boolean values, so callers check isBoolean first.
    return (Boolean) value;
  }

  public Number getAsNumber() {
    // Check for String first so that we can handle it lazily here as needed
    if (value instanceof String) {
      // A string value is wrapped rather than rejected, so numeric reads also work on string
      // primitives.
      return new LazilyParsedNumber((String) value);
    }
    // A Boolean value fails this cast with ClassCastException.
    return (Number) value;
  }

  public String getAsString() {
    if (isNumber()) {
      return getAsNumber().toString();
    } else if (isBoolean()) {
      return getAsBooleanWrapper().toString();
    } else {
      return (String) value;
    }
  }


  /**
   * check if this primitive is a boolean
   *
   * @return true if this primitive is a boolean, false otherwise
   */
  public boolean isBoolean() {
    return value instanceof Boolean;
  }

  /**
   * check if this primitive is a number
   *
   * @return true if this primitive is a number, false otherwise
   */
  public boolean isNumber() {
    return value instanceof Number;
  }

  /**
   * check if this primitive is a string
   *
   * @return true if this primitive is a string, false otherwise
   */
  public boolean isString() {
    return value instanceof String;
  }

  /**
   * Internal implementation to set the value of a primitive.
   * 
   * @param primitive the primitive value to set.
   */
  void setValue(Object primitive) {
    if (primitive instanceof Character) {
      // convert characters to strings since in JSON, characters are represented as a single
      // character string
      Character c = (Character) primitive;
      value = String.valueOf(c.charValue());
    } else {
      // Anything other than a Number, a String or a listed wrapper fails this check.
      Checks.checkArgument(primitive instanceof Number || isPrimitiveOrString(primitive));
      value = primitive;
    }
  }
}
