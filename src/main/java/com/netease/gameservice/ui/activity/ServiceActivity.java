/*
 * Hosts the service list as its own screen. The fragment is added only when none with its tag
 * exists, so after a recreation the fragment restored by the FragmentManager is kept instead of a
 * second one being stacked on it. The no-title feature is requested before setContentView, which
 * the platform requires.
 */
package com.netease.gameservice.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.netease.gameservice.R;
import com.netease.gameservice.ui.fragment.ServiceFragment;

/**
 * 客服 as a screen of its own (opened from MenuLeftFragment): hosts a ServiceFragment with a back
 * button.
 */
public class ServiceActivity extends FragmentActivity {

	private static final String TAG_SERVICE = "service";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_activity_layout);
		if (getSupportFragmentManager().findFragmentByTag(TAG_SERVICE) == null) {
			ServiceFragment fragment = new ServiceFragment();
			Bundle args = new Bundle();
			// With this flag the fragment shows a back button that finishes this activity.
			args.putBoolean(ServiceFragment.KEY_SHOW_BACK, true);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.service_fragment_container, fragment, TAG_SERVICE).commit();
		}
	}
}
