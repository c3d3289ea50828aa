/*
 * Shows, hides and styles a window's system bars; InsetsControllerImpl and InsetsControllerApi26
 * do it for each SDK range. The static helpers build insertion-ordered sets, clamp a value into a
 * range and check a permission.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class InsetsController {
    public abstract void hideSystemBars();

    public abstract void showBarsOnSwipe();

    public abstract void showSystemBars();

    // Turns the light status bar appearance off, for dark content behind it.
    public abstract void updateStatusBar();

    // Turns the light navigation bar appearance off, for dark content behind it.
    public abstract void updateNavigationBar();

    @SafeVarargs
    public static <T> Set<T> setOf(T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    public static int coerceIn(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    // 0 (PackageManager.PERMISSION_GRANTED) when the permission is held.
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
