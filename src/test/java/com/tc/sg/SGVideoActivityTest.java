/*
 * Robolectric tests of SGVideoActivity. It must play the path from its intent and keep its place
 * across pause and resume. Every way out must lead to the routes screen, or to the map screen once
 * a route has been removed from the shared SG_DATA.
 */
package com.tc.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.fenvotix.cityguide.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class SGVideoActivityTest {
	private ActivityController<SGVideoActivity> start() {
		Intent intent = new Intent().putExtra(SGVideoActivity.KEY_VIDEO_PATH, "/sdcard/guide.mp4");
		return Robolectric.buildActivity(SGVideoActivity.class, intent).setup();
	}

	@Test
	public void playsThePathAndResumesWherePaused() {
		ActivityController<SGVideoActivity> controller = start();
		VideoView videoView = controller.get().findViewById(R.id.videoView);
		assertEquals("/sdcard/guide.mp4", shadowOf(videoView).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

		// The position reached before stopping must come back on restart, even though the view was
		// sought to 0 while stopped.
		videoView.seekTo(5000);
		controller.pause().stop();
		videoView.seekTo(0);
		controller.start().resume();
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
		assertEquals(5000, videoView.getCurrentPosition());
		// A pause without a stop must also keep the position.
		controller.pause().resume();
		assertEquals(5000, videoView.getCurrentPosition());
	}

	@Test
	public void everyWayOutOpensTheRoutesThenTheMapForOneRoute() {
		// Ways 0 to 3 are completion, a playback error, the cross button and Back. Each must start
		// the routes screen and finish the activity.
		for (int way = 0; way < 4; way++) {
			SGVideoActivity activity = start().get();
			VideoView videoView = activity.findViewById(R.id.videoView);
			if (way == 0) {
				shadowOf(videoView).getOnCompletionListener().onCompletion(null);
			} else if (way == 1) {
				shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
			} else if (way == 2) {
				activity.findViewById(R.id.crossImageButton).performClick();
			} else {
				activity.onBackPressed();
			}
			assertEquals(SGRoutesActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}

		// SG_DATA is static and shared by every test in the process, so the removed route is put
		// back in finally. It is appended at the end rather than returned to index 1.
		String route = SGBaseActivity.SG_DATA.SITE_DATA.routeData.routes.remove(1);
		try {
			SGVideoActivity activity = start().get();
			activity.onBackPressed();
			assertEquals(SGMapActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			SGBaseActivity.SG_DATA.SITE_DATA.routeData.routes.add(route);
		}
	}
}
