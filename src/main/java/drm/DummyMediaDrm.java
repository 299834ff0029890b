/*
 * A MediaDrmApi that supports no DRM. Opening a session throws MediaDrmException, while listener
 * registration, session closing and release do nothing. getMaxSessionCount returns 1, and every
 * remaining call throws IllegalStateException.
 */
package drm;

import android.media.MediaDrmException;

import crypto.CryptoHandle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DummyMediaDrm implements MediaDrmApi {

  @Override
  public void setOnEventListener(MediaDrmApi.OnEventListener listener) {
    // Do nothing.
  }

  @Override
  public byte[] openSession() throws MediaDrmException {
    // Callers get a checked exception at the first step, before any session id exists.
    throw new MediaDrmException("Attempting to open a session using a dummy ExoMediaDrm.");
  }

  @Override
  public void closeSession(byte[] sessionId) {
    // Do nothing.
  }

  @Override
  public MediaDrmApi.KeyRequest getKeyRequest(
      byte[] scope,
      List schemeDatas,
      int keyType,
      HashMap optionalParameters) {
    // openSession never issues a session id here, so key and provisioning calls are treated as
    // illegal state.
    throw new IllegalStateException();
  }

  @Override
  public byte[] provideKeyResponse(byte[] scope, byte[] response) {
    throw new IllegalStateException();
  }

  @Override
  public void removeKeys(byte[] sessionId) {
    throw new IllegalStateException();
  }

  @Override
  public void restoreKeys(byte[] sessionId, byte[] keySetId) {
    throw new IllegalStateException();
  }

  @Override
  public Map queryKeyStatus(byte[] sessionId) {
    throw new IllegalStateException();
  }

  @Override
  public MediaDrmApi.ProvisionRequest
      getProvisionRequest() {
    throw new IllegalStateException();
  }

  @Override
  public CryptoHandle provideProvisionResponse(byte[] response) {
    throw new IllegalStateException();
  }

  @Override
  public int getMaxSessionCount() {
    return 1;
  }

  @Override
  public boolean requiresSecureDecoder(byte[] sessionId, String mimeType) {
    throw new IllegalStateException();
  }

  @Override
  public void release() {
    // Do nothing.
  }
}
