/*
 * Describes a source of optional session settings, each null when unset, plus a
 * continuation-taking loadDefaults; DefaultsHelper.emptyDefaults completes at once with Unit.
 */
package session.config;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

public interface SessionConfigSource {

    abstract Object loadDefaults(Continuation continuation);

    Boolean isSessionEnabled();

    Duration getSessionRestartTimeout();

    Double getSamplingRate();

    abstract class DefaultsHelper {
        public static Object emptyDefaults(SessionConfigSource configSource, Continuation continuation) {
            return Unit.INSTANCE;
        }
    }
}
