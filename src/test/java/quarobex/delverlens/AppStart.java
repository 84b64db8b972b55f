package quarobex.delverlens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseHelper;

/** Starts the app as a user does: the manifest's launcher activity, which routes on its intent. */
public final class AppStart {
    private AppStart() {}

    public static SQLiteDatabase database() {
        return DatabaseHelper.initDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    public static int newList(String name, int category) {
        ContentValues list = new ContentValues();
        list.put("name", name);
        list.put("category", category);
        list.put("creation", System.currentTimeMillis());
        return (int) database().insert("lists", null, list);
    }

    /** The launcher intent, with android.intent.action.<action> unless action is empty. */
    public static Intent launcher(String action) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (!action.isEmpty()) intent.setAction("android.intent.action." + action);
        return intent;
    }

    /** Starts the launcher activity and waits until it has started its next screen or shown a
     *  dialog; returns the launcher activity. */
    public static Activity splash(Intent intent) throws Exception {
        Activity splash = start(intent);
        for (int i = 0; i < 200; i++) {
            idle(50);
            if (shadowOf(splash).peekNextStartedActivity() != null) return splash;
            if (((FragmentActivity) splash).getSupportFragmentManager().findFragmentByTag("mainAdSearch") != null) {
                idle(500);
                return splash;
            }
        }
        throw new AssertionError("the launcher activity did not route");
    }

    /** Starts the activity that `from` started last. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity shown = start(next);
        idle(500);
        return shown;
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>> started = new java.util.ArrayList<>();

    /** Creates, starts and resumes the activity the intent names; settle() destroys it. */
    public static Activity start(Intent intent) throws Exception {
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass(intent), intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The main screen as the start reaches it. */
    public static Activity mainScreen() throws Exception {
        return follow(splash(launcher("")));
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Lets the screens' background tasks end, destroys the activities started and starts
     *  afresh, so that nothing outlives its test. */
    public static void settle() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor[] pools = {
                (java.util.concurrent.ThreadPoolExecutor) quarobex.delverlens.util.LensUtils.executor,
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR};
        for (int i = 0; i < 400 && (pools[0].getActiveCount() > 0 || pools[1].getActiveCount() > 0); i++) {
            idle(50);
        }
        idle(50);
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        started.clear();
        fresh();
    }

    /** A new database helper and no settings: the app caches both for its process. */
    public static void fresh() {
        app.database.FreshDatabase.reset();
        quarobex.delverlens.preferences.PreferenceHelper.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** Runs the main looper while background tasks finish. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
