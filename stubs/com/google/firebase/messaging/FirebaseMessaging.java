// Stand-in for Firebase Cloud Messaging, whose server can't be reached here: it keeps the topic
// subscriptions of this device itself, and refuses a topic name that FCM refuses.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class FirebaseMessaging {
  private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

  private static FirebaseMessaging instance;

  private final Set<String> subscribedTopics = ConcurrentHashMap.newKeySet();

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) {
      instance = new FirebaseMessaging();
    }
    return instance;
  }

  public Task<Void> subscribeToTopic(String topic) {
    if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
      return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
    }
    subscribedTopics.add(topic);
    // The task returned here is already complete, whereas in Firebase Cloud Messaging it completes
    // only once the server confirms the subscription.
    return Tasks.forResult(null);
  }

  /** The topics this device is subscribed to, as the messaging server keeps them. */
  public Set<String> getSubscribedTopics() {
    return subscribedTopics;
  }
}
