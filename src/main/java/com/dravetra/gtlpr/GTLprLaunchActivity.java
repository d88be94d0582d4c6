/*
 * Entry activity that sets dark, immersive system bars, immediately starts GTLprSplashActivity
 * without animation, and finishes itself. Two flags make the hand-off happen at most once per
 * instance, even if onNewIntent arrives after onCreate.
 */
package com.dravetra.gtlpr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class GTLprLaunchActivity extends Activity {
    private boolean mainActivityStarted;
    private boolean launchFlowStarted;

    private void applyImmersiveMode() {
        getWindow().setStatusBarColor(Color.rgb(2, 10, 22));
        getWindow().setNavigationBarColor(Color.rgb(2, 10, 22));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    private void startLaunchFlow() {
        if (launchFlowStarted || isFinishing()) {
            return;
        }
        launchFlowStarted = true;
        startMainActivity();
    }

    private void startMainActivity() {
        if (mainActivityStarted || isFinishing()) {
            return;
        }
        mainActivityStarted = true;
        final Intent mainIntent = new Intent(this, GTLprSplashActivity.class);
        // The no-animation flag and overridePendingTransition(0, 0) suppress the transition on
        // both sides of the switch.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
        overridePendingTransition(0, 0);
        // Finishing removes this activity, so Back from the splash activity does not return here.
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        applyImmersiveMode();
        super.onCreate(savedInstanceState);
        applyImmersiveMode();
        startLaunchFlow();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; startLaunchFlow does nothing here if the hand-off
        // already ran.
        setIntent(intent);
        startLaunchFlow();
    }
}
