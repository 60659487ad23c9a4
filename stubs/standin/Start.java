package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.android.cideasybridge.MainActivity;
import com.android.cideasybridge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;

/**
 * The start: runs the app under Robolectric, plugs in one stand-in box, grants its permission as
 * the user would, has the box send the packages of -Dpackages (hex bytes, packages apart by
 * commas), then prints the text view's text and the answers that the box received. Run by
 * `mvn test -Dtest=Start`, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CallerIdBox box = CallerIdBox.plugIn("/dev/bus/usb/001/002");
        shadowOf(Looper.getMainLooper()).idle();
        PermissionDialog.of(activity).answer(true);
        shadowOf(Looper.getMainLooper()).idle();
        for (String pack : System.getProperty("packages", "").split(",")) {
            if (!pack.isBlank()) {
                box.send(HexFormat.of().parseHex(pack.replaceAll("\\s", "")));
            }
        }
        box.awaitRead(30000);
        TextView textView = activity.findViewById(R.id.textView);
        System.out.println("Text view:\n" + textView.getText());
        System.out.println("Box received: " + String.join(" ", box.answers()).replace("\r\n", ""));
    }
}
