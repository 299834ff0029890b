/*
 * Builds the object graph behind v_2: a() hands out a builder that keeps one Context, and build()
 * passes it to L1.d_2.a before constructing c_2. The c_2 constructor wires all of its provider
 * fields in one pass. Afterwards c() and e() resolve the h and n providers on demand.
 */
package J1;

import R1.N_2;
import R1.X_2;

import android.content.Context;

abstract class e_2 {
    public static v_2.a_2 a() {
        return new b_2();
    }

    private static final class b_2 implements v_2.a_2 {
        private Context a;

        @Override
        public b_2 a(Context context) {
            // The value kept here is what build() later passes to L1.d_2.a and then to the c_2
            // constructor.
            this.a = (Context) L1.d_2.b(context);
            return this;
        }

        @Override
        public v_2 build() {
            L1.d_2.a(this.a, Context.class);
            return new c_2(this.a);
        }
    }

    private static final class c_2 extends v_2 {
        private X3.a_2 c;
        private X3.a_2 d;
        private X3.a_2 g;
        private X3.a_2 k;
        private X3.a_2 f;
        private X3.a_2 i;
        private X3.a_2 l;
        private X3.a_2 h;
        private final c_2 a;
        private X3.a_2 m;
        private X3.a_2 e;
        private X3.a_2 n;
        private X3.a_2 j;
        private X3.a_2 b;

        @Override
        R1.d_2 c() {
            return (R1.d_2) this.h.get();
        }

        @Override
        u_2 e() {
            return (u_2) this.n.get();
        }

        private c_2(Context context) {
            this.a = this;
            f(context);
        }

        /**
         * Order matters: each provider is created after every field it takes, because Java would
         * pass the current, still null, value of a field assigned later. For that reason n comes
         * last, since it needs k, l and m.
         */
        private void f(Context context) {
            this.b = L1.a_2.a(k_2.a());
            this.c = L1.c_2.a(context);
            this.d = K1.j_2.a(this.c, T1.c_2.a(), T1.d_2.a());
            this.e = L1.a_2.a(K1.l_2.a(this.c, this.d));
            this.f = X_2.a(this.c, R1.g_2.a(), R1.i_2.a());
            this.g = L1.a_2.a(R1.h_2.a(this.c));
            this.h = L1.a_2.a(N_2.a(T1.c_2.a(), T1.d_2.a(), R1.j_2.a(), this.f, this.g));
            this.i = P1.g_2.b(T1.c_2.a());
            this.j = P1.i_2.a(this.c, this.h, this.i, T1.d_2.a());
            this.k = P1.d_2.a(this.b, this.e, this.j, this.h, this.h);
            this.l = Q1.s_2.a(this.c, this.e, this.h, this.j, this.b, this.h, T1.c_2.a(), T1.d_2.a(), this.h);
            this.m = Q1.w_2.a(this.b, this.h, this.j, this.h);
            this.n = L1.a_2.a(w_2.a(T1.c_2.a(), T1.d_2.a(), this.k, this.l, this.m));
        }
    }
}
