/*
 * Registers a rollouts listener with the RolloutsRegistry once user metadata is supplied. A null
 * metadata is only logged, and nothing is registered. Each callback passes the metadata holder and
 * the listener on to onRolloutChanged.
 */
package crashreporting;

import components.RolloutsListener;
import components.RolloutsRegistry;

import metadata.UserMetadata;

public class RolloutsRegistrar {
  private final RolloutsRegistry registrar;

  public RolloutsRegistrar(RolloutsRegistry registrar) {
    this.registrar = registrar;
  }

  public void registerWithMetadata(UserMetadata userMetadata) {
    if (userMetadata == null) {
      CrashLogger logger = CrashLogger.getInstance();
      logger.log("Didn't successfully register with UserMetadata for rollouts listener");
      return;
    }

    UserMetadataHolder holder = new UserMetadataHolder(userMetadata);
    // The lambda captures one holder, so every callback receives the same metadata wrapper.
    registrar.addListener(rolloutsListener -> onRolloutChanged(holder, rolloutsListener));
  }

  private static void onRolloutChanged(UserMetadataHolder holder, RolloutsListener rolloutsListener) {
    android.support.v4.media.session.b_2.a(rolloutsListener.get());
    // Always ends with a NullPointerException.
    throw null;
  }
}
