/*
 * Splash screen that animates the bottom progress bar from 0 to 100 over 1600 ms, fades the root
 * out over 260 ms and then opens MainActivity; tapping the root skips straight there.
 */
package com.telteza.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

/** 开屏：底部进度走完后淡出并进入首页，点击可直接跳过 */
public class SplashActivity extends Activity {
    /**
     * Guards goMain so it runs once, since both a tap and the end of the fade can call it.
     */
    private boolean jumped = false;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        ProgressBar bar = findViewById(R.id.splashProgress);
        findViewById(R.id.splashRoot).setOnClickListener(v -> goMain());

        ObjectAnimator oa = ObjectAnimator.ofInt(bar, "progress", 0, 100);
        oa.setDuration(1600);
        oa.setInterpolator(new DecelerateInterpolator());
        oa.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // The switch to MainActivity waits for this fade to finish rather than starting
                // when the progress ends.
                findViewById(R.id.splashRoot).animate().alpha(0f).setDuration(260)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator a) { goMain(); } // 淡出后再切页
                        }).start();
            }
        });
        oa.start();
    }

    public static void onRootClick(SplashActivity a, android.view.View v) { a.goMain(); }

    private void goMain() {
        if (jumped) return;
        jumped = true;
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash from the back stack, so Back from the main screen doesn't
        // return here.
        finish();
    }
}
