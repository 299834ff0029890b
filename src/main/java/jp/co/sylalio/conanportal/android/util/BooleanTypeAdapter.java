package jp.co.sylalio.conanportal.android.util;

import Q3.h_2;
import Q3.i_2;
import Q3.j_2;
import Q3.o_2;
import Q3.p_2;
import Q3.q_2;

import java.lang.reflect.Type;

// Maps JSON integers 0/1 to Boolean values and back.
public final class BooleanTypeAdapter implements i_2, q_2 {
    /**
     * Single shared instance. The constructor is private.
     */
    public static final BooleanTypeAdapter INSTANCE;

    /**
     * Only 0 and 1 map to a value. Any other integer gives null instead of an error.
     */
    @Override
    public Boolean b(j_2 json, Type typeOfT, h_2 context) {
        int i = json.a();
        switch (i) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return null;
        }
    }

    public j_2 serializeBoolean(boolean src, Type typeOfSource, p_2 context) {
        // Writes true as 1 and false as 0, the inverse of the read mapping.
        return (j_2)(new o_2((Number)(src ? 1 : 0)));
    }

    private BooleanTypeAdapter() {
    }

    static {
        BooleanTypeAdapter adapter = new BooleanTypeAdapter();
        INSTANCE = adapter;
    }

    @Override
    public j_2 a(Object src, Type typeOfSource, p_2 context) {
        return serializeBoolean((Boolean) (src), typeOfSource, context);
    }
}
