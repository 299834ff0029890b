/*
 * Sends transport events to a scheduler: f() builds the shared v_2 component once, and c() returns
 * the u_2 it provides, throwing until f() has run. g() wraps a transportable's encodings, name and
 * extras into a q_2 bound to this instance. a() turns an event into an i_2 stamped with both
 * clocks, then schedules it with the callback.
 */
package J1;

import Q1.r_2;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class u_2 implements t_2 {
    private static volatile v_2 e;
    private final T1.a_2 a;
    private final T1.a_2 b;
    private final P1.e_2 c;
    private final r_2 d;

    u_2(T1.a_2 uptimeClock, T1.a_2 wallClock, P1.e_2 scheduler, r_2 uploader, Q1.v_2 ensureContext) {

        this.a = uptimeClock;
        this.b = wallClock;
        this.c = scheduler;
        this.d = uploader;
        // Calling ensureContext.c() here means that building this object runs that step first.
        ensureContext.c();
    }

    public static u_2 c() {
        v_2 transportComponent = e;
        if (transportComponent != null) {
            return transportComponent.e();
        }
        throw new IllegalStateException("Not initialized!");
    }

    private static Set d(f_2 transportable) {
        if (transportable instanceof g_2) {
            return Collections.unmodifiableSet(((g_2) transportable).a());
        }
        // Without a g_2 list, the only encoding is the one named proto.
        return Collections.singleton(H1.c_2.b("proto"));
    }

    public static void f(Context context) {
        // Double-checked locking on the volatile field builds a single component even under
        // concurrent calls; once it exists, a Context passed later is ignored.
        if (e == null) {
            synchronized (u_2.class) {
                if (e == null) {
                    e = e_2.a().a(context).build();
                }
            }
        }
    }

    public H1.j_2 g(f_2 transportable) {
        return new q_2(d(transportable)
                , p_2.a().b(transportable.getName()).c(transportable.b()).a()
                , this);
    }

    @Override
    public void a(o_2 event, H1.k_2 callback) {

        this.c.a(event.f().f(event.c().d()), b(event), callback);
    }

    public r_2 e() {
        return d;
    }

    private i_2 b(o_2 event) {
        i_2.a_2 builder = i_2
                .a()
                .i(this.a.a())
                .o(this.b.a())
                .n(event.g())
                .h(new h_2(event.b(), event.d()))
                .g(event.c().a());
        // 追加項目を設定
        if (event.c().e() != null && event.c().e().a() != null) {
            builder.l(event.c().e().a());

        }
        event.c().b();
        return builder.d();
    }
}
