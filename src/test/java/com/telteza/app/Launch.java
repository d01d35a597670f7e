/*
 * A single test that stands in for an app start. The launcher activity is looked up from the
 * manifest rather than named, and the screen it opens is taken from the Intent it records. Between
 * steps the main looper is advanced by set amounts. Once the home screen's today row and first
 * waterfall column hold content, its view tree is printed through Stubs.dump.
 */
package com.telteza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start command's host: starts the stand-ins, then the app as Android would (the manifest's
 * MAIN/LAUNCHER activity), lets the splash open the home screen and prints what it shows.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Stubs.start();
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The first matching activity is taken; with no launcher entry, get(0) fails the run.
            ResolveInfo ri = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            Class<? extends Activity> first = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
            Activity splash = Robolectric.buildActivity(first, launcher).setup().get();
            System.out.println("started " + first.getSimpleName() + " (" + app.getString(R.string.app_name) + ")");
            // Main-looper time is advanced 2.5 s so the splash's delayed work runs and records the
            // next Intent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            Intent next = shadowOf(splash).getNextStartedActivity();
            Class<? extends Activity> home = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity main = Robolectric.buildActivity(home, next).setup().get();
            System.out.println("splash finished: " + splash.isFinishing() + "; opened " + home.getSimpleName());
            Stubs.until(() -> ((RecyclerView) main.findViewById(R.id.rvToday)).getAdapter().getItemCount() > 0
                    && ((LinearLayout) main.findViewById(R.id.wfColA)).getChildCount() > 0);
            // Another 500 ms lets posted work settle before the dump.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StringBuilder out = new StringBuilder();
            Stubs.dump(main.getWindow().getDecorView(), out);
            System.out.println(out);
        } finally {
            // Stubs are stopped even when a step throws.
            Stubs.stop();
        }
    }
}
