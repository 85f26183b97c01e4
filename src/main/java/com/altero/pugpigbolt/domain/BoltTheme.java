/*
 * Reads theme.json once into fixed values that the getters return, with colours parsed into ARGB
 * ints.
 */
package com.altero.pugpigbolt.domain;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * The app's look, from the bundle's theme.json, with colours as #RRGGBB.
 */
public class BoltTheme {

    public enum InterstitialAdTypes { none, lottie }

    private final InterstitialAdTypes interstitial_ad_type;
    private final int interstitial_ad_background_colour;
    private final String interstitial_ad_animation_url;
    private final int timeline_backgroundColour;

    public BoltTheme(JSONObject json) {
        // An absent key gives none; a value naming no constant, such as "video", makes valueOf
        // throw IllegalArgumentException.
        interstitial_ad_type = InterstitialAdTypes.valueOf(json.optString("interstitial_ad_type", "none"));
        // Absent colours default to black here and to white for the timeline; Color.parseColor
        // throws on a malformed string such as "#12".
        interstitial_ad_background_colour = Color.parseColor(json.optString("interstitial_ad_background_colour", "#000000"));
        // Absent gives the empty string, not null.
        interstitial_ad_animation_url = json.optString("interstitial_ad_animation_url");
        timeline_backgroundColour = Color.parseColor(json.optString("timeline_backgroundColour", "#FFFFFF"));
    }

    public InterstitialAdTypes get_interstitial_ad_type() {
        return interstitial_ad_type;
    }

    public int getInterstitial_ad_background_colour() {
        return interstitial_ad_background_colour;
    }

    public String getInterstitial_ad_animation_url() {
        return interstitial_ad_animation_url;
    }

    public int getTimeline_backgroundColour() {
        return timeline_backgroundColour;
    }
}
