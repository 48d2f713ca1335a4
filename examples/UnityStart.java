import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renratia.NativeBridge;
import com.renratia.activity.RenraTiaGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Android (Robolectric here) launches the game activity with the Unity stand-in, and this
 * does Unity's part: it asks NativeBridge for the settings and grown-ups tiles. A player taps both
 * tiles a moment later; what Unity receives is printed, and the screen is saved as a PNG where
 * Robolectric can draw it (its native graphics, which the start asks for where the machine has them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class UnityStart {

    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume, so the expansion fragment is added and onResume
        // has run before the bridge calls below.
        RenraTiaGameActivity activity = Robolectric.buildActivity(RenraTiaGameActivity.class).setup().get();

        NativeBridge.INSTANCE.ToggleSettings(true);
        NativeBridge.INSTANCE.ToggleGrownups(true);
        // Runs work posted to the main looper, including anything delayed by up to two seconds, so
        // the tiles exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View screen = activity.getWindow().getDecorView();
        for (String tile : new String[] {"Settings", "Grown-ups"}) {
            System.out.println("A player taps the " + tile + " tile.");
            // findTile returns null when no ImageView shows that drawable, so a missing tile fails
            // here with a NullPointerException.
            findTile(screen, tile.equals("Settings") ? com.renratia.R.drawable.settings : com.renratia.R.drawable.forgrownups).performClick();
        }
        System.out.println("Unity received:");
        // Only messages logged under the tag "Unity" are printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  " + item.msg);
        }

        // Only NATIVE graphics mode draws real pixels, so the screen is saved only in that mode.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("The screen can't be drawn here: Robolectric's native graphics are not available for "
                    + System.getProperty("os.arch") + ".");
            return;
        }
        // With mdpi, one dp is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws when the target
        // folder does not exist.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png);
    }

    /**
     * Depth-first, in child order; returns the first ImageView made from that drawable resource,
     * or null when there is none.
     */
    private static View findTile(View view, int drawable) {
        if (view instanceof android.widget.ImageView
                && shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTile(group.getChildAt(i), drawable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
