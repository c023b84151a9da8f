package com.netease.gameservice;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * With TabHostShadow, TabHost.TabSpec runs its real code too: Robolectric's default TabSpec shadow
 * keeps the indicator and content to itself, and the real TabHost.addTab then finds none.
 * Implements nothing. Registered in robolectric.properties.
 */
@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
