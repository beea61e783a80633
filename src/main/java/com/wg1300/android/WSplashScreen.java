/*
 * Shows a splash layout for 1.5 seconds, then opens Launcher and closes itself. onCreate first
 * locks small and normal screens to portrait, then sets the layout and schedules the hand-off. Key
 * presses are consumed while the splash is visible.
 */
package com.wg1300.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.wg1300.android.utils.CCX300Utils;

public class WSplashScreen extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CCX300Utils.setPortraitOrientationEnabled(WSplashScreen.this);

        setContentView(R.layout.wsplash_screen);

        startTimer();
    }

    private void startTimer() {
        // The Handler is created on the main thread in onCreate, so the Runnable runs on the UI
        // thread 1500 ms later.
        Handler splashTimer = new Handler();
        splashTimer.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent configIntent = new Intent(WSplashScreen.this, Launcher.class);
                startActivity(configIntent);
                // finish removes the splash from the back stack, so pressing Back in Launcher does
                // not return here.
                finish();
            }
        }, 1500);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(!CCX300Utils.isScreenXLarge(getApplicationContext())) {

        }
    }

    // Swallow all key presses while the splash screen is shown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return true;
    }
}
