/*
 * Builds the first activity, then, for up to eight steps, drains the main looper, prints the
 * screen, and asks Robolectric's shadow for the next started activity, building it from that
 * intent. Native graphics mode lets the final decor view be drawn into a bitmap and written as a
 * PNG.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alvavan.android.ptp.appstartup.AppStartupActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of starting the app (README's start command; not part of the test run):
 * Robolectric creates SwMainApplication, then the launcher activity; each screen that an activity
 * starts is followed. Every screen's class and visible texts are printed, and the last screen is
 * saved as target/screens/last-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Activity screen = Robolectric.buildActivity(AppStartupActivity.class).setup().get();
        // The cap of eight steps stops a screen chain that keeps starting activities from looping
        // forever.
        for (int step = 0; step < 8; step++) {
            // Work posted to the main looper runs first, including any activity start it makes, so
            // the check below can see that start.
            ShadowLooper.idleMainLooper();
            System.out.println("Screen: " + screen.getClass().getName());
            printTexts(screen.getWindow().getDecorView());
            Intent next = shadowOf(screen).getNextStartedActivity();
            // An implicit intent has no component to build as a class, so it ends the walk just
            // like having no intent at all.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // asSubclass throws ClassCastException if the named class isn't an Activity.
            Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(nextClass, next).setup().get();
        }
        View root = screen.getWindow().getDecorView();
        // A view that hasn't been laid out reports 0×0. Clamping to 1 keeps createBitmap from
        // rejecting a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/last-screen.png");
        // The relative path resolves against the working directory; mkdirs creates the folder if
        // it is absent.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first. A view that isn't VISIBLE is skipped along with its whole
     * subtree, and only non-empty texts are printed, indented two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
