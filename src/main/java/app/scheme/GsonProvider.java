/*
 * Holds one shared Gson, built when the class loads, that maps Java field names to
 * lower_case_with_underscores JSON names and reads both Boolean and boolean through
 * BooleanTypeAdapter.
 */
package app.scheme;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import jp.co.sylalio.conanportal.android.util.BooleanTypeAdapter;

public abstract class GsonProvider {

  private static final Gson gson = createGson();

  public static Gson getGson() {
    return gson;
  }

  private static Gson createGson() {

    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(Boolean.class, BooleanTypeAdapter.INSTANCE)
        .registerTypeAdapter(boolean.class, BooleanTypeAdapter.INSTANCE)
        .create();

    return gson;
  }
}
