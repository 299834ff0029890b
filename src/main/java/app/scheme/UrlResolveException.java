package app.scheme;

/**
 * A link of the web pages that cannot be followed (AdMovieLauncher, HookWebFragment).
 */
public class UrlResolveException extends Exception {

    public UrlResolveException(String message) {
        super(message);
    }
}
