/*
 * Plays the video whose path arrives in the KEY_VIDEO_PATH extra, with a media controller
 * attached. It leaves for the routes or map screen when playback completes or fails, the close
 * image is tapped, or back is pressed. The playback position is kept across pause and resume.
 */
package com.tc.sg;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.tc.TCUtil;
import com.fenvotix.cityguide.wz.R;

public class SGVideoActivity extends SGBaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public static final String KEY_VIDEO_PATH = "video_path";
	
	private VideoView videoView;
	private ImageView crossButton;
	private String videoPath;
	private MediaController mediaController;
	/**
	 * Milliseconds saved in onPause; -1 means there is nothing to restore.
	 */
	private int position = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sg_video);
		// The intent must carry extras, or getExtras() returns null and this line throws.
		videoPath = getIntent().getExtras().getString(KEY_VIDEO_PATH);
		crossButton = (ImageView) findViewById(R.id.crossImageButton);
		crossButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSGMap();
			}
		});
		videoView = (VideoView) findViewById(R.id.videoView);
		mediaController = new MediaController(this, true);
		videoView.setMediaController(mediaController);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		// The position is read before stopPlayback ends the session, so onResume can seek back to
		// it.
		position = videoView.getCurrentPosition();
	    videoView.stopPlayback();
	    super.onPause();
	}

	@Override
	public void onResume() {
		// The path is set again on every resume because onPause calls stopPlayback, which releases
		// the player.
		videoView.setVideoPath(videoPath);
		videoView.start();
	    // The seek follows start, and the saved position is cleared so it is applied only once.
	    if (position >= 0) {
	    	videoView.seekTo(position);
	        position = -1;
	    }
		super.onResume();
	}
	
	/**
	 * Returning true marks the error as handled, so VideoView neither shows its own error dialog
	 * nor calls onCompletion as well.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		startSGMap();
		return true;
	}

	public void onCompletion(MediaPlayer mp) {
		startSGMap();
	}
	
	@Override
    public void onBackPressed() {
		startSGMap();
    }
	
	/**
	 * Opens the route list when the site has more than one route, and the map otherwise. It then
	 * finishes this activity so back does not return to the video.
	 */
	private void startSGMap() {
		if (SG_DATA.SITE_DATA.routeData.routes.size() > 1) {
			startActivity(this, SGRoutesActivity.class);
		} else {
			startActivity(this, SGMapActivity.class);
		}
		TCUtil.finishActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
