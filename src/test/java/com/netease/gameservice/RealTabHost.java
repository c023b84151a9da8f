package com.netease.gameservice;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run Android's own code under Robolectric (named in
 * robolectric.properties in place of Robolectric's ShadowTabHost, which keeps the tabs in a list
 * and never puts their indicator views into the TabWidget, as the app's tab strips need).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
