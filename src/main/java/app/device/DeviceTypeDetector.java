/*
 * Classifies the device as TV, tablet or handset. The Fire TV system feature or the television UI
 * mode gives TV. Otherwise the configured smallest screen width decides, and the physical diagonal
 * from display metrics decides only when that width is unavailable. isTablet reruns this whole
 * chain on each call.
 */
package app.device;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceTypeDetector {

    private final Context context;

    public DeviceTypeDetector(Context context) {
        this.context = context;
    }

    public com.learnium.RNDeviceInfo.DeviceType getDeviceType() {
        // Checked before UI mode, so such devices are TV whatever mode they report.
        if (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            return com.learnium.RNDeviceInfo.DeviceType.TV;
        }

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            return com.learnium.RNDeviceInfo.DeviceType.TV;
        }

        // Prefer the configured smallest width, fall back to the physical screen diagonal
        com.learnium.RNDeviceInfo.DeviceType deviceType = detectByConfig();
        if (deviceType != null && deviceType != com.learnium.RNDeviceInfo.DeviceType.UNKNOWN) {
            return deviceType;
        }

        return detectByScreenSize();
    }

    private com.learnium.RNDeviceInfo.DeviceType detectByConfig() {
        android.content.res.Resources resources = context.getResources();
        android.content.res.Configuration configuration = resources.getConfiguration();
        int smallestWidthDp = configuration.smallestScreenWidthDp;

        // 0 means no width was configured; UNKNOWN sends getDeviceType on to the screen-size
        // fallback.
        if (smallestWidthDp == 0) {
            return com.learnium.RNDeviceInfo.DeviceType.UNKNOWN;
        }

        // 600dp is the boundary: 599 gives HANDSET, 600 gives TABLET.
        if (smallestWidthDp >= 600) {
            return com.learnium.RNDeviceInfo.DeviceType.TABLET;
        } else {
            return com.learnium.RNDeviceInfo.DeviceType.HANDSET;
        }
    }

    private com.learnium.RNDeviceInfo.DeviceType detectByScreenSize() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return com.learnium.RNDeviceInfo.DeviceType.UNKNOWN;
        }

        DisplayMetrics metrics = new DisplayMetrics();

        // getRealMetrics, available from API 17, measures the full display including system
        // decoration areas; older versions use getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;

        // For 1080 by 1920 pixels at 440 dpi both ways: 2.45 by 4.36 inches, a diagonal of about
        // 5.0, so HANDSET.
        double widthInches = (double) widthPixels / xdpi;
        double heightInches = (double) heightPixels / ydpi;
        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        // Bounds: 3 to 6.9 inches inclusive is HANDSET, above 6.9 up to 18 is TABLET, and below 3
        // or above 18 is UNKNOWN.
        if (diagonalInches >= 3 && diagonalInches <= 6.9) {
            return com.learnium.RNDeviceInfo.DeviceType.HANDSET;
        } else if (diagonalInches > 6.9 && diagonalInches <= 18) {
            return com.learnium.RNDeviceInfo.DeviceType.TABLET;
        } else {
            return com.learnium.RNDeviceInfo.DeviceType.UNKNOWN;
        }
    }

    public boolean isTablet() {
        com.learnium.RNDeviceInfo.DeviceType deviceType = getDeviceType();
        return deviceType == com.learnium.RNDeviceInfo.DeviceType.TABLET;
    }
}
