/*
 * The base of the app's activities: an Activity with an executor for work that must leave the
 * main thread.
 */
package unnamed;

import android.app.Activity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Dispatcher extends Activity {
    /**
     * One worker thread, started on first use.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();
}
