/*
 * Robolectric tests of start-up. The splash fills its progress bar and opens the home screen once,
 * and a tap skips straight to home. The App crash handler writes a report to the stub site before
 * passing the crash on to the handler installed before it.
 */
package com.telteza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** Jobs 1 and 2: the splash opens the home screen, and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass public static void stubs() throws Exception { Stubs.start(); }

    @Test public void splashFillsThenOpensHome() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds are enough for the bar to reach 100 and for home to open while the splash
        // finishes; a further two seconds must open nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(100, ((android.widget.ProgressBar) a.findViewById(R.id.splashProgress)).getProgress());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull("opens home once", shadowOf(a).getNextStartedActivity());
    }

    @Test public void tapSkipsTheSplash() {
        // Stops Choreographer frames from advancing the clock on their own. The fill then moves
        // only with the 25 steps of 16 ms (400 ms in all) idled below, so it is caught part way.
        ShadowChoreographer.setPaused(true);
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int frame = 0; frame < 25; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        int progress = ((android.widget.ProgressBar) a.findViewById(R.id.splashProgress)).getProgress();
        assertTrue("tapped while filling: " + progress, progress > 0 && progress < 100);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The tap opens home at once, and the later timer must not open it a second time.
        a.findViewById(R.id.splashRoot).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void crashIsReportedThenHandedOn() throws Exception {
        // Kept so it can be put back in finally, so other tests see the original handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // Set before App.onCreate so that App's handler finds it as the one to hand crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        try {
            new App().onCreate();
            // Quotes and a newline in the message check that the report escapes them for JSON as
            // \" and \n.
            RuntimeException boom = new RuntimeException("said \"no\"\nsecond line");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handed[0]);
            String report = Stubs.log(Stubs.SITE_LOG);
            // The report carries the SDK level the test runs on, and its stack text starts with
            // the version label followed by the exception class.
            assertTrue(report, report.contains("\"sdk\":35"));
            assertTrue(report, report.contains("said \\\"no\\\"\\nsecond line"));
            assertTrue(report, report.contains("\"stack\":\"v3.1.0 java.lang.RuntimeException"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
