/*
 * A DrmSession that holds a fixed error and answers every query with a constant. It reports state
 * 1 and needs neither provisioning nor a secure decoder. Its crypto object and key status are
 * null, listeners are ignored, and its UUID is the shared Uuids.UUID.
 */
package drm;

import common.Uuids;
import util.Preconditions;

import crypto.CryptoHandle;

import java.util.Map;
import java.util.UUID;

public final class ErrorMediaDrmSession implements DrmSession {

  private final DrmSession.Error error;

  public ErrorMediaDrmSession(DrmSession.Error error) {
    // The error is checked against null when stored, and getError returns it unchanged.
    this.error = (DrmSession.Error) Preconditions.checkNotNull(error);
  }

  @Override
  public int getState() {
    return 1;
  }

  @Override
  public boolean needsProvisioning() {
    return false;
  }

  @Override
  public DrmSession.Error getError() {
    return error;
  }

  @Override
  public CryptoHandle getCryptoObject() {
    return null;
  }

  @Override
  public boolean requiresSecureDecoderForMime(String mime) {
    return false;
  }

  @Override
  public final UUID getUuid() {
    return Uuids.UUID;
  }

  @Override
  public void addListener(DrmEventListener.Dispatcher listener) {}

  @Override
  public void removeListener(DrmEventListener.Dispatcher listener) {}

  @Override
  public Map getKeyStatus() {
    return null;
  }
}
