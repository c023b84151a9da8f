package com.netease.gameservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;

/**
 * 引导页: shown by StartActivity on the first run of each new version. Entering the app records
 * this version as shown ("guidance_shown_version") and opens MainActivity, passing on the "data"
 * extra.
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	private static final String DATA = "data";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity_layout);
		findViewById(R.id.guide_enter_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.guide_enter_btn:
			enterMain();
			break;
		default:
			break;
		}
	}

	private void enterMain() {
		// StartActivity compares this with the running version; with no version name known it
		// goes straight to MainActivity once anything is stored.
		String versionName = Commons.getAppVersionName(this);
		AppDataHelper.getInstance(this).putString("guidance_shown_version",
				versionName != null ? versionName : "");
		Intent intent = new Intent(this, MainActivity.class);
		// Passed on so that MainActivity can open the screen named in it.
		String data = null;
		// If reading the extra fails, data stays null and MainActivity opens without it.
		try {
			data = getIntent().getStringExtra(DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (data != null) {
			intent.putExtra(DATA, data);
		}
		startActivity(intent);
		// Finished so that back from MainActivity does not return to the guide.
		finish();
	}
}
