/*
 * Each guide screen's onCreate refreshes the screen facts in TCData. The first screen created in
 * the process also parses site_data.json into the static SG_DATA, which every screen then shares.
 */
package com.tc.sg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.tc.TCData;

/**
 * Base of the guide screens: stores the screen size in TCData and loads the site data once.
 */
public class SGBaseActivity extends Activity {
	protected static SGData SG_DATA;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		TCData.SCREEN_WIDTH = metrics.widthPixels;
		TCData.SCREEN_HEIGHT = metrics.heightPixels;
		TCData.USE_2X = metrics.widthPixels >= 640;
		// A parse failure is rethrown unchecked, so the screen fails to create and SG_DATA stays
		// null; the next screen created tries again.
		if (SG_DATA == null) {
			try {
				SG_DATA = new SGData(this);
			} catch (Exception e) {
				throw new RuntimeException("site_data.json", e);
			}
		}
	}

	public void startActivity(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}
}
