/*
 * Lets page scripts subscribe the device to a named Firebase Cloud Messaging topic and shows a
 * short toast that reports whether it succeeded.
 */
package com.galdario.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.firebase.messaging.FirebaseMessaging;

public
class WebAppInterface {
  Context mContext;

  WebAppInterface(Context c) {
    mContext = c;
  }

  /**
   * The WebView calls this from a background thread; the completion listener runs on the main
   * thread, where the toast can be shown.
   */
  @JavascriptInterface
  public
  void subscribeToTopic(String topic) {
    FirebaseMessaging.getInstance()
        .subscribeToTopic(topic)
        .addOnCompleteListener(
            task -> {
              String msg = "Bildirimler açıldı";
              if (!task.isSuccessful()) {
                msg = "Bildirim ayarı başarısız";
              }
              android.widget.Toast
                  .makeText(mContext, msg, android.widget.Toast.LENGTH_SHORT)
                  .show();
            });
  }
}
