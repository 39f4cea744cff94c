/*
 * Stand-in for AwesomeSplash's ConfigSplash (not served here): what the splash shows and for how
 * long.
 */
package com.viksaa.sssplash.lib.model;

public class ConfigSplash {
    int animCircularRevealDuration, backgroundColor, logoSplash, animLogoSplashDuration, animTitleDuration;
    String titleSplash = "";

    public void setAnimCircularRevealDuration(int ms) {
        animCircularRevealDuration = ms;
    }

    public void setBackgroundColor(int colorRes) {
        backgroundColor = colorRes;
    }

    public void setLogoSplash(int drawableRes) {
        logoSplash = drawableRes;
    }

    public void setAnimLogoSplashDuration(int ms) {
        animLogoSplashDuration = ms;
    }

    public void setTitleSplash(String title) {
        titleSplash = title;
    }

    public void setAnimTitleDuration(int ms) {
        animTitleDuration = ms;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getLogoSplash() {
        return logoSplash;
    }

    public String getTitleSplash() {
        return titleSplash;
    }

    public int getDuration() {
        return animCircularRevealDuration + animLogoSplashDuration + animTitleDuration;
    }
}
