/*
 * Shows the no-network layout, whose retry button starts MainActivity anew and finishes this
 * screen, so the two never stack up while the device stays offline.
 */
package com.galdario.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public
class OfflineActivity extends AppCompatActivity {
  @Override
  protected
  void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offline);
    findViewById(R.id.btnRetry).setOnClickListener(v -> {
      // MainActivity checks the network itself and comes back here when there is still none
      startActivity(new Intent(this, MainActivity.class));
      finish();
    });
  }
}
