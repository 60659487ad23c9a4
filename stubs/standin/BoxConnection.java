package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the caller-ID box's end of a UsbDeviceConnection, which Robolectric does not model
 * as a device that sends: claims and releases succeed, bulk transfers and close go to the box
 * plugged in under the connection's device name. One box per connection.
 */
@Implements(UsbDeviceConnection.class)
public class BoxConnection extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection realConnection;
    private CallerIdBox box;

    // Bound on first use: ShadowUsbManager.openDevice sets the device after construction.
    private synchronized CallerIdBox box() {
        if (box == null) {
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            box = CallerIdBox.plugged.get(device.getDeviceName());
        }
        return box;
    }

    // Robolectric's own claim and release open and close pipes that the box does not use.
    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return box().transfer(endpoint, buffer, length, timeout);
    }

    @Implementation
    protected void close() {
        box().close();
    }
}
