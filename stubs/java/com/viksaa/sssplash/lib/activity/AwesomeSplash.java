/*
 * Stand-in for AwesomeSplash's splash activity (not served here): it shows the configured logo
 * and title on the configured background, without animating them, and calls animationsFinished()
 * once the configured durations have passed.
 */
package com.viksaa.sssplash.lib.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viksaa.sssplash.lib.model.ConfigSplash;

public abstract class AwesomeSplash extends AppCompatActivity {
    private final Handler handler = new Handler();
    private final Runnable finished = new Runnable() {
        @Override
        public void run() {
            animationsFinished();
        }
    };

    public abstract void initSplash(ConfigSplash configSplash);

    public abstract void animationsFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigSplash config = new ConfigSplash();
        initSplash(config);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(ContextCompat.getColor(this, config.getBackgroundColor()));
        ImageView logo = new ImageView(this);
        logo.setImageResource(config.getLogoSplash());
        root.addView(logo);
        TextView title = new TextView(this);
        title.setText(config.getTitleSplash());
        root.addView(title);
        setContentView(root);
        handler.postDelayed(finished, config.getDuration());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finished);
        super.onDestroy();
    }
}
