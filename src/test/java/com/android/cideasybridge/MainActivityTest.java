/*
 * Checks the startup path end to end: a box plugged in after the activity is up is asked for and
 * granted, and the granted permission is then shown in the text view.
 */
package com.android.cideasybridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CallerIdBox;
import standin.PermissionDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndShowsPermissionOfBoxPluggedInAfter() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView textView = activity.findViewById(R.id.textView);

        CallerIdBox.plugIn("/dev/bus/usb/001/002");
        // Runs the attach broadcast, so the permission request exists before answer takes it.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionDialog.of(activity).answer(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Has permissiomn true", textView.getText().toString());
    }
}
