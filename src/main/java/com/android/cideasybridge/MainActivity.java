package com.android.cideasybridge;

import android.app.Activity;
import android.os.Bundle;

/**
 * The main screen: shows the bridge's text view and starts the bridge.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge reads the text view, so the layout is set first.
        setContentView(R.layout.activity_main);
        new CidEasyBridge(this);
    }
}
