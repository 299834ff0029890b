package json;

/**
 * Unchecked wrapper for I/O failures while handling JSON.
 */
public final class JsonIoException extends JsonParseException {
  public JsonIoException(String msg) {
    super(msg);
  }

  /**
   * Keeps the cause, so the I/O failure reaches callers as an unchecked exception.
   */
  public JsonIoException(Throwable cause) {
    super(cause);
  }
}
