// Stand-in for Firebase Remote Config's settings (firebase-config is not served here): only the
// members the app calls. The stand-in fetches on every call, so the interval is not kept.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
  public static class Builder {
    /**
     * Negative seconds pass here, whereas Remote Config's builder rejects them.
     */
    public Builder setMinimumFetchIntervalInSeconds(long seconds) {
      return this;
    }

    public FirebaseRemoteConfigSettings build() {
      return new FirebaseRemoteConfigSettings();
    }
  }
}
