package app.exception;

/**
 * Thrown when a dialog is given a target fragment that does not implement the dialog's listener.
 */
public class IllegalTargetFragmentException extends RuntimeException {

    public IllegalTargetFragmentException(String message) {
        super(message);
    }
}
