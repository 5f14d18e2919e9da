/*
 * Checks how DeviceTypeDetector classifies the device under Robolectric: by smallest screen width,
 * by television UI mode, by a TV system feature, and by the physical diagonal when no smallest
 * width is given.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.learnium.RNDeviceInfo.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class DeviceTypeDetectorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "sw600dp")
    public void smallestWidthOf600dpIsATablet() {
        assertTrue(new DeviceTypeDetector(context).isTablet());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void televisionModeWinsOverALargeScreen() {
        // A 720dp screen would count as a tablet, so this shows that television UI mode takes
        // precedence over screen size.
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(DeviceType.TV, new DeviceTypeDetector(context).getDeviceType());
    }

    @Test
    public void fireTvFeatureMakesATv() {
        // The system feature alone, with no UI mode change, must give TV.
        shadowOf(context.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertEquals(DeviceType.TV, new DeviceTypeDetector(context).getDeviceType());
    }

    @Test
    public void withoutSmallestWidthTheDiagonalDecides() {
        // A zero smallest width forces the detector onto the physical-size path.
        context.getResources().getConfiguration().smallestScreenWidthDp = 0;
        final ShadowDisplay display = shadowOf(
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        // 1080 by 1920 pixels have a diagonal of about 2203 px: at 420 dpi that is about 5.2 in, a
        // handset, and at 160 dpi about 13.8 in, a tablet.
        display.setRealWidth(1080);
        display.setRealHeight(1920);
        display.setXdpi(420);
        display.setYdpi(420);
        assertEquals(DeviceType.HANDSET, new DeviceTypeDetector(context).getDeviceType());
        display.setXdpi(160);
        display.setYdpi(160);
        assertEquals(DeviceType.TABLET, new DeviceTypeDetector(context).getDeviceType());
    }
}
