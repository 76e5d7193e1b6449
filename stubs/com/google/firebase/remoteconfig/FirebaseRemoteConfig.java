// Stand-in for Firebase Remote Config (firebase-config is not served here). The published template
// is a file of key=value lines named by the system property "firebase.remoteconfig.template";
// fetchAndActivate() reads and activates it. Without the setting, or with a file that can't be
// read, the fetch fails as it would without a network, and nothing is activated.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
  public static final String TEMPLATE_PROPERTY = "firebase.remoteconfig.template";

  private static FirebaseRemoteConfig instance;

  private final Map<String, String> defaults = new HashMap<>();

  private final Map<String, String> active = new HashMap<>();

  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) {
      instance = new FirebaseRemoteConfig();
    }
    return instance;
  }

  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    // The settings are dropped, unlike Remote Config, which applies them to later fetches.
    return Tasks.forResult(null);
  }

  public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
    defaults.clear();
    defaultsMap.forEach((key, value) -> defaults.put(key, String.valueOf(value)));
    return Tasks.forResult(null);
  }

  public synchronized Task<Boolean> fetchAndActivate() {
    String template = System.getProperty(TEMPLATE_PROPERTY);
    if (template == null) {
      return Tasks.forException(new IOException("fetch failed: no template published"));
    }
    Properties fetched = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(template), StandardCharsets.UTF_8)) {
      fetched.load(reader);
    } catch (IOException e) {
      return Tasks.forException(e);
    }
    active.clear();
    fetched.stringPropertyNames().forEach(key -> active.put(key, fetched.getProperty(key)));
    // This is always true here, whereas Remote Config gives false when the fetched values had
    // already been activated by an earlier call.
    return Tasks.forResult(true);
  }

  public synchronized String getString(String key) {
    if (active.containsKey(key)) {
      return active.get(key);
    }
    return defaults.getOrDefault(key, "");
  }
}
