/*
 * One-method listener that receives a result as a string key and a string value.
 */
package ads.request;

public interface Callback {
    void onResult(String key, String value);
}
