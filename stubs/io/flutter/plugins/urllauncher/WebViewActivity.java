// Stand-in for the url_launcher plugin's WebViewActivity: while it exists it closes on "close action".
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.update.InstallStatusReceiver;

public class WebViewActivity extends Activity {
    private final InstallStatusReceiver closeReceiver = new InstallStatusReceiver(this, 3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows no WebView and loads no URL, unlike the plugin's activity.
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(this, closeReceiver, new IntentFilter("close action"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
