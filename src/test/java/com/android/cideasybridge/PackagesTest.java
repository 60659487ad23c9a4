/*
 * Checks what the app's reader sends back and shows for packages from a granted box. Each test
 * starts from a box granted after the activity started, hands hex packages to it through send, and
 * compares the text view and the box's received answers. Shown lines are appended directly after
 * the granted-permission text.
 */
package com.android.cideasybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;
import java.util.List;

import standin.CallerIdBox;
import standin.PermissionDialog;

/** What a granted box's reader answers and shows for each package that the box sends. */
@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
    /**
     * The granted setup leaves this in the text view, and every expected text starts with it.
     */
    private static final String GRANTED = "Has permissiomn true";
    // SDMF on port A: date/time 12171530, caller 5551234, check digit F0.
    private static final String SDMF = "41040F313231373135333035353531323334F0";

    private TextView textView;
    private CallerIdBox box;

    @Before
    public void startWithGrantedBox() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        textView = activity.findViewById(R.id.textView);
        box = CallerIdBox.plugIn("/dev/bus/usb/001/002");
        shadowOf(Looper.getMainLooper()).idle();
        PermissionDialog.of(activity).answer(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each package becomes one read of the box, in order. awaitRead holds until the reader has
     * come back after every package, then runs the main-thread posts so the text is current. A
     * false result fails the test.
     */
    private String send(String... hexPackages) throws InterruptedException {
        for (String hex : hexPackages) {
            box.send(HexFormat.of().parseHex(hex));
        }
        assertTrue(box.awaitRead(10000));
        return textView.getText().toString();
    }

    @Test
    public void handshakeIsAnsweredWithAckAndDataWithDck() throws Exception {
        // Two handshake packages are followed by one data package, and one answer per package is
        // expected in that order.
        send("454E510D0A", "4554420D0A", SDMF);
        assertEquals(List.of("ACK\r\n", "ACK\r\n", "DCK\r\n"), box.answers());
    }

    @Test
    public void lineEventIsShown() throws Exception {
        assertEquals(GRANTED + "LINE EVENT RING ON PORT : A\r\n", send("53544120412052494E470D0A"));
    }

    @Test
    public void shortPackageAfterLongerOneIsReadWithoutItsTail() throws Exception {
        assertEquals(GRANTED + "Caller:5551234,   Dt&Tm:12171530,  Port:A,   Callee:\r\n"
                + "LINE EVENT RING ON PORT : A\r\n", send(SDMF, "53544120412052494E470D0A"));
    }

    @Test
    public void mdmfCallShowsDateTimeCallerAndCalleeOnly() throws Exception {
        // Port B: date/time 12171530, caller 5551234, a name field JOHN, callee 5559876.
        String text = send("4280220108313231373135333002073535353132333407044A4F484E2207353535393837366F");
        assertEquals(GRANTED + "Caller:5551234,   Dt&Tm:12171530,  Port:B,   Callee:5559876\r\n", text);
    }

    @Test
    public void sdmfCallShowsDateTimeAndCaller() throws Exception {
        assertEquals(GRANTED + "Caller:5551234,   Dt&Tm:12171530,  Port:A,   Callee:\r\n", send(SDMF));
    }

    @Test
    public void invalidCallsGetDckAndShowNothing() throws Exception {
        String text = send(
                "41040F313231373135333035353531323334F1", // wrong check digit
                "45040F313231373135333035353531323334F0", // unknown port E
                "41050F313231373135333035353531323334EF", // unknown type 05
                "410400FC"); // length 0
        // Each invalid call still gets DCK but appends nothing, so the text stays exactly the
        // granted prefix.
        assertEquals(GRANTED, text);
        assertEquals(List.of("DCK\r\n", "DCK\r\n", "DCK\r\n", "DCK\r\n"), box.answers());
    }
}
