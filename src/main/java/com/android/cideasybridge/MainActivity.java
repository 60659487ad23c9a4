package com.android.cideasybridge;

import android.app.Activity;
import android.os.Bundle;

/**
 * The main screen: shows the bridge's text view, starts the bridge, and disconnects it when
 * destroyed.
 */
public class MainActivity extends Activity {
    private CidEasyBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge reads the text view, so the layout is set first.
        setContentView(R.layout.activity_main);
        bridge = new CidEasyBridge(this);
    }

    @Override
    protected void onDestroy() {
        bridge.Disconnect();
        super.onDestroy();
    }
}
