/*
 * Decides whether pieces of work, identified by string ids, may run, by asking a fixed array of
 * seven controllers built from the application context and the given executor. areConstraintsMet
 * returns true only when no controller's d call returns true for the id. replaceWorkSpecs hands
 * new work to every controller and then registers this tracker with each one. a and b, the
 * listener methods this class implements, forward ids to the optional callback. Every method locks
 * the same private object, so these paths never interleave.
 */
package app.work.constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import s1.k_2;

import app.work.constraints.c_2;

import x1.e_2;
import x1.f_2;
import x1.g_2;
import x1.h_2;

public class ConstraintsTracker implements x1.c_2.a_2 {
    private static final String LOG_TAG = k_2.f("WorkConstraintsTracker");
    private final c_2 mCallback;
    private final x1.c_2[] mConstraintControllers;
    private final Object mLock;

    public ConstraintsTracker(Context context, C1.a_2 taskExecutor, c_2 callback) {
        Context appContext = context.getApplicationContext();
        this.mCallback = callback;
        // Controllers are checked in this array order, so the first one that reports a constraint
        // is the one named in the log.
        this.mConstraintControllers = new x1.c_2[]{new x1.a_2(appContext, taskExecutor), new x1.b_2(appContext, taskExecutor), new h_2(appContext, taskExecutor), new x1.d_2(appContext, taskExecutor), new g_2(appContext, taskExecutor), new f_2(appContext, taskExecutor), new e_2(appContext, taskExecutor)};
        this.mLock = new Object();
    }

    /**
     * Keeps only the ids that pass areConstraintsMet and hands that list, possibly empty, to the
     * callback's f. Java locks are reentrant, so calling areConstraintsMet while already holding
     * mLock does not block.
     */
    public void a(List workSpecIds) {
        synchronized (this.mLock) {
            List<String> eligibleIds = new ArrayList<>();
            for (String id : (List<String>) workSpecIds) {
                if (areConstraintsMet(id)) {
                    k_2.c().a(LOG_TAG, String.format("Constraints met for %s", new Object[]{id}));
                    eligibleIds.add(id);
                }
            }
            if (this.mCallback != null) {
                this.mCallback.f(eligibleIds);
            }
        }
    }

    /**
     * Passes the ids to the callback's b without filtering them.
     */
    public void b(List workSpecIds) {
        synchronized (this.mLock) {
            if (this.mCallback != null) {
                this.mCallback.b(workSpecIds);
            }
        }
    }

    public boolean areConstraintsMet(String workSpecId) {
        synchronized (this.mLock) {
            for (x1.c_2 controller : this.mConstraintControllers) {
                if (controller.d(workSpecId)) {
                    k_2.c().a(LOG_TAG, String.format("Work %s constrained by %s", new Object[]{workSpecId, controller.getClass().getSimpleName()}));
                    return false;
                }
            }
            return true;
        }
    }

    public void replaceWorkSpecs(Iterable workSpecs) {
        synchronized (this.mLock) {
            // Listeners are detached while the tracked work is replaced.
            for (x1.c_2 controller : this.mConstraintControllers) {
                controller.g(null);
            }
            for (x1.c_2 controller2 : this.mConstraintControllers) {
                controller2.e(workSpecs);
            }
            // Registration happens only after every controller has received workSpecs, and the
            // lock is still held at that point.
            for (x1.c_2 controller3 : this.mConstraintControllers) {
                controller3.g(this);
            }
        }
    }

    public void reset() {
        synchronized (this.mLock) {
            for (x1.c_2 controller : this.mConstraintControllers) {
                controller.f();
            }
        }
    }
}
