package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's USB permission dialog, which Robolectric does not show: it keeps the
 * app's permission requests, and answer grants or denies the oldest as a user would, then sends
 * the app's permission broadcast. The rest of the USB manager is Robolectric's.
 */
@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {
    private final List<UsbDevice> asked = new ArrayList<>();
    private final List<PendingIntent> intents = new ArrayList<>();

    /** The dialog of the USB manager that the given context uses. */
    public static PermissionDialog of(Context context) {
        return Shadow.extract(context.getSystemService(UsbManager.class));
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
        asked.add(device);
        intents.add(intent);
    }

    /** The devices asked for and not answered yet, oldest first. */
    public List<UsbDevice> asked() {
        return asked;
    }

    /** Answers the oldest request, then sends its permission broadcast. */
    public UsbDevice answer(boolean grant) throws PendingIntent.CanceledException {
        UsbDevice device = asked.remove(0);
        addOrUpdateUsbDevice(device, grant);
        intents.remove(0).send();
        return device;
    }
}
