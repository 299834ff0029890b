/*
 * Provider that makes a new u_2 on every get(). It reads the two clocks, the scheduler, the
 * uploader and ensureContext from its five X3.a_2 providers at that moment rather than at
 * construction.
 */
package J1;

import Q1.r_2;

public final class w_2 implements L1.b_2 {
    private final X3.a_2 a;
    private final X3.a_2 b;
    private final X3.a_2 c;
    private final X3.a_2 d;
    private final X3.a_2 e;

    public w_2(X3.a_2 uptimeClock,
               X3.a_2 wallClock,
               X3.a_2 scheduler,
               X3.a_2 uploader,
               X3.a_2 ensureContext) {
        this.a = uptimeClock;
        this.b = wallClock;
        this.c = scheduler;
        this.d = uploader;
        this.e = ensureContext;
    }

    public static w_2 a(X3.a_2 uptimeClock,
                        X3.a_2 wallClock,
                        X3.a_2 scheduler,
                        X3.a_2 uploader,
                        X3.a_2 ensureContext) {
        return new w_2(uptimeClock, wallClock, scheduler, uploader, ensureContext);
    }

    /**
     * Direct factory for callers that already hold the five resolved values.
     */
    public static u_2 c(T1.a_2 uptimeClock,
                        T1.a_2 wallClock,
                        P1.e_2 scheduler,
                        r_2 uploader,
                        Q1.v_2 ensureContext) {
        return new u_2(uptimeClock, wallClock, scheduler, uploader, ensureContext);
    }

    @Override
    public u_2 get() {
        // The casts assume each provider yields the matching type; a mismatch fails with
        // ClassCastException here, at get() time.
        return c((T1.a_2) this.a.get(), (T1.a_2) this.b.get(),
                (P1.e_2) this.c.get(),
                (r_2) this.d.get(),
                (Q1.v_2) this.e.get());
    }
}
