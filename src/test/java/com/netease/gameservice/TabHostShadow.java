package com.netease.gameservice;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost is the platform's own: Robolectric's default shadow adds each tab's indicator
 * to the TabHost itself (so they lie on top of each other, outside the TabWidget and without its
 * click handling). This shadow (and {@link Spec} for TabHost.TabSpec) implements nothing, so every
 * TabHost method runs the real code. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
