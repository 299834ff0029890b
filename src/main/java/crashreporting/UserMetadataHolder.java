/*
 * Keeps a single UserMetadata reference fixed at construction.
 */
package crashreporting;

import metadata.UserMetadata;

public final class UserMetadataHolder {
  private final UserMetadata userMetadata;

  public UserMetadataHolder(UserMetadata userMetadata) {
    this.userMetadata = userMetadata;
  }
}
