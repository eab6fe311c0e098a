// Stand-in for CustomActivityOnCrash (the app maker's own library, which may not be used): a small replacement
// written from its callers. It catches an uncaught crash, opens the configured error activity with the crash's
// stack trace and config, and restarts or closes the app from there.
package cat.ereza.customactivityoncrash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import cat.ereza.customactivityoncrash.config.CaocConfig;

public final class CustomActivityOnCrash {
    private static final String TAG = "CustomActivityOnCrash";
    private static final String EXTRA_STACK_TRACE = "cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE";
    private static final String EXTRA_CONFIG = "cat.ereza.customactivityoncrash.EXTRA_CONFIG";

    private static CaocConfig config = CaocConfig.Builder.create().get();

    private CustomActivityOnCrash() {
    }

    /** Sets the config the crash handler uses (called by {@link CaocConfig.Builder#apply()}). */
    public static void setConfig(CaocConfig newConfig) {
        config = newConfig;
    }

    /** Installs the uncaught exception handler that opens the configured error activity. */
    public static void install(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashHandler) {
            // Installed again (a new Application, as in each Robolectric test): replace it, keeping its chain.
            previous = ((CrashHandler) previous).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(appContext, previous));
    }

    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Log.e(TAG, "The app crashed, opening the error activity", throwable);
            CaocConfig current = config;
            Class<? extends Activity> errorActivity = current.getErrorActivityClass();
            String stackTrace = stackTraceOf(throwable);
            // No error activity, or it crashed itself: leave it to the previous handler (avoids a loop).
            if (errorActivity == null || stackTrace.contains(errorActivity.getName())) {
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
                return;
            }
            Intent intent = new Intent(context, errorActivity);
            intent.putExtra(EXTRA_STACK_TRACE, stackTrace);
            intent.putExtra(EXTRA_CONFIG, current);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            killCurrentProcess();
        }
    }

    /** The config the error activity was started with, or null. */
    @SuppressWarnings("deprecation")
    public static CaocConfig getConfigFromIntent(Intent intent) {
        Object extra = intent.getSerializableExtra(EXTRA_CONFIG);
        return extra instanceof CaocConfig ? (CaocConfig) extra : null;
    }

    /** App version, device, OS version and the crash's stack trace, as text. */
    public static String getAllErrorDetailsFromIntent(Context context, Intent intent) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "Unknown";
        }
        String stackTrace = intent.getStringExtra(EXTRA_STACK_TRACE);
        return "Build version: " + versionName + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "OS version: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "\n"
                + "Stack trace:\n"
                + (stackTrace != null ? stackTrace : "(none)");
    }

    /** Starts the config's restart activity in a new task, finishes {@code activity} and ends the process. */
    public static void restartApplication(Activity activity, CaocConfig config) {
        if (config.getRestartActivityClass() == null) {
            closeApplication(activity, config);
            return;
        }
        Intent intent = new Intent(activity, config.getRestartActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        killCurrentProcess();
    }

    /** Finishes {@code activity} and ends the process. */
    public static void closeApplication(Activity activity, CaocConfig config) {
        activity.finish();
        killCurrentProcess();
    }

    private static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    // Only killProcess: System.exit would end a Robolectric test's JVM, while killProcess is shadowed there.
    private static void killCurrentProcess() {
        Process.killProcess(Process.myPid());
    }
}
