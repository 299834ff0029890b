/*
 * Signals that the api_scheme or api_domain string resource is missing.
 */
package app.api.error;

public class ApiSchemeException extends Exception {

    public ApiSchemeException() {
        super("Stringリソースにapi_scheme/api_domainが定義されていません。");
    }
}
