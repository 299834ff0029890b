package app.scheme;

import Q3.c_2;
import Q3.e_2;
import Q3.f_2;
import jp.co.sylalio.conanportal.android.util.BooleanTypeAdapter;

public abstract class GsonProvider {

  /**
   * Built once at class load; every caller shares the same instance.
   */
  private static final e_2 gson = createGson();

  public static e_2 getGson() {
    return gson;
  }

  private static e_2 createGson() {

    // Boolean and boolean both use BooleanTypeAdapter, so boxed and primitive fields decode alike.
    e_2 gson = new f_2().d(c_2.LOWER_CASE_WITH_UNDERSCORES)
        .c(Boolean.class, BooleanTypeAdapter.INSTANCE)
        .c(boolean.class, BooleanTypeAdapter.INSTANCE)
        .b();

    return gson;
  }
}
