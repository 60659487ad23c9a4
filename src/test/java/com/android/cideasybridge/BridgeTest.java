package com.android.cideasybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.CallerIdBox;
import standin.PermissionDialog;

/** Which boxes the bridge asks for, what it does with the answer, and unplugging. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The box is kept under this device name, and the connection the app opens finds its box by
     * that name.
     */
    private static final String NAME = "/dev/bus/usb/001/002";
    private static final byte[] ENQ = "ENQ\r\n".getBytes();

    private MainActivity activity;
    private PermissionDialog dialog;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = PermissionDialog.of(activity);
    }

    /**
     * The first idle delivers the attach broadcast, so the request exists before answer removes
     * it. The second idle delivers the permission broadcast that the answer sends.
     */
    private CallerIdBox startWithBoxAnswered(boolean grant) throws Exception {
        start();
        CallerIdBox box = CallerIdBox.plugIn(NAME);
        idle();
        dialog.answer(grant);
        idle();
        return box;
    }

    /** The threads running a reader, from earlier tests too. */
    private static Set<Thread> readers() {
        Set<Thread> readers = new HashSet<>();
        // A thread counts when any frame's class name starts with UsbDataBinder's name, which also
        // matches its nested classes. The set drops threads that are found twice.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(UsbDataBinder.class.getName())) {
                    readers.add(thread);
                }
            }
        });
        return readers;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksForMatchingBoxesOnlyAndOneAtATime() throws Exception {
        // The 003 box has the wrong product id and the 004 box the wrong vendor id, so only 005
        // and 006 should be asked for, in either order.
        CallerIdBox.plugIn("/dev/bus/usb/001/003", CallerIdBox.VENDOR_ID, 2);
        CallerIdBox.plugIn("/dev/bus/usb/001/004", 1234, CallerIdBox.PRODUCT_ID);
        UsbDevice first = CallerIdBox.plugIn("/dev/bus/usb/001/005").device;
        UsbDevice second = CallerIdBox.plugIn("/dev/bus/usb/001/006").device;
        start();

        assertEquals(1, dialog.asked().size());
        UsbDevice answered = dialog.answer(true);
        assertTrue(answered.equals(first) || answered.equals(second));
        assertTrue(dialog.asked().isEmpty());
        idle();
        assertEquals(List.of(answered.equals(first) ? second : first), dialog.asked());
        dialog.answer(true);
        idle();
        assertTrue(dialog.asked().isEmpty());
    }

    @Test
    public void deniedBoxGetsNoReader() throws Exception {
        CallerIdBox box = startWithBoxAnswered(false);
        box.send(ENQ);

        // With no reader the package is never taken, so awaitRead waits out its time and reports
        // it unhandled.
        assertFalse(box.awaitRead(1500));
        assertTrue(box.answers().isEmpty());
        TextView textView = activity.findViewById(R.id.textView);
        assertEquals("Has permissiomn false", textView.getText().toString());
        assertTrue(dialog.asked().isEmpty());
    }

    @Test
    public void unpluggedBoxIsClosedItsReaderEndsAndItIsAskedForAgainWhenBack() throws Exception {
        Set<Thread> readersBefore = readers();
        CallerIdBox box = startWithBoxAnswered(true);
        box.unplug();
        idle();
        box.send(ENQ);

        assertTrue(box.isClosed());
        assertFalse(box.awaitRead(1500));
        assertTrue(box.answers().isEmpty());
        // Every reader still running must already have existed before this test, so the box's
        // reader has ended.
        assertTrue(readersBefore.containsAll(readers()));
        UsbDevice again = CallerIdBox.plugIn(NAME).device;
        idle();
        assertEquals(List.of(again), dialog.asked());
    }
}
