package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the caller-ID USB box, a device that Robolectric does not model. Its caller plugs
 * it in and out and gives it the packages to send, each in one transfer as given; it keeps the
 * answers that it receives. It sends nothing of its own. BoxConnection is its end of the app's
 * UsbDeviceConnection.
 */
public class CallerIdBox {
    public static final int VENDOR_ID = 4660;
    public static final int PRODUCT_ID = 1;
    /** The endpoints' largest packet. */
    static final int REPORT_SIZE = 64;

    /** The boxes plugged in, by device name, for the connections that the app opens. */
    static final Map<String, CallerIdBox> plugged = new ConcurrentHashMap<>();

    public final UsbDevice device;
    private final BlockingQueue<byte[]> toSend = new LinkedBlockingQueue<>();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    // Packages sent that the reader has not yet handled: one counts as handled when the reader
    // comes back for the next read.
    private final AtomicInteger unhandled = new AtomicInteger();
    private volatile boolean handedOut;
    private volatile boolean closed;

    private CallerIdBox(UsbDevice device) {
        this.device = device;
    }

    /**
     * Plugs a device into the host: interface 0 with the IN endpoint at index 0 and the OUT
     * endpoint at index 1, listed by the USB manager and announced with the attach broadcast.
     */
    public static CallerIdBox plugIn(String name, int vendorId, int productId) {
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, REPORT_SIZE, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, REPORT_SIZE, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        CallerIdBox box = new CallerIdBox(device);
        plugged.put(name, box);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        return box;
    }

    public static CallerIdBox plugIn(String name) {
        return plugIn(name, VENDOR_ID, PRODUCT_ID);
    }

    /** Takes the box off the host's list and announces it with the detach broadcast. */
    public void unplug() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Gives the box a package to send on its next read. */
    public void send(byte[] pack) {
        unhandled.incrementAndGet();
        toSend.add(pack);
    }

    /** The answers that the box received, in order. */
    public List<String> answers() {
        return answers;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Waits at most the given time for the reader to handle every package sent, then runs what the
     * app posted to its main thread. Tells whether all were handled.
     */
    public boolean awaitRead(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (unhandled.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return unhandled.get() == 0;
    }

    /** A bulk transfer on the box's connection: reads the next package, or keeps an answer. */
    int transfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            answers.add(new String(buffer, 0, length, StandardCharsets.US_ASCII));
            return length;
        }
        if (handedOut) {
            handedOut = false;
            unhandled.decrementAndGet();
        }
        byte[] pack;
        try {
            pack = toSend.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (pack == null) {
            return -1;
        }
        // Like a USB read, the transfer writes only the bytes that it returns.
        int size = Math.min(length, pack.length);
        System.arraycopy(pack, 0, buffer, 0, size);
        handedOut = true;
        return size;
    }

    void close() {
        closed = true;
    }
}
