package com.solnotra.superloc;

import android.content.Intent;

import com.viksaa.sssplash.lib.activity.AwesomeSplash;
import com.viksaa.sssplash.lib.model.ConfigSplash;

/**
 * Splash screen that plays a logo animation with an empty title, then hands over to the main
 * screen.
 */
public class SuperSplash extends AwesomeSplash {

    @Override
    public void initSplash(ConfigSplash configSplash) {
        //Customize Circular Reveal
        configSplash.setAnimCircularRevealDuration(0); //int ms
        configSplash.setBackgroundColor(android.R.color.background_light);

        //Customize Logo
        configSplash.setLogoSplash(R.mipmap.splash_logo);
        configSplash.setAnimLogoSplashDuration(1500); //int ms


        //Customize Title
        configSplash.setTitleSplash("");
        configSplash.setAnimTitleDuration(500);
    }

    @Override
    public void animationsFinished() {
        // Starts MainActivity and then calls finish, so pressing back from the main screen does
        // not return to the splash.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}
