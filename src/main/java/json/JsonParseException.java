package json;

/**
 * Base class of the unchecked JSON exceptions.
 */
public abstract class JsonParseException extends RuntimeException {
  public JsonParseException(String msg) {
    super(msg);
  }

  /**
   * Keeps both the message and the cause, so the underlying failure stays in the stack trace.
   */
  public JsonParseException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public JsonParseException(Throwable cause) {
    super(cause);
  }
}
