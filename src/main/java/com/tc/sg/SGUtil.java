/*
 * Static helpers for the map screens. They look up POI points by id or exact title, filter points
 * by title substring, draw a number onto a marker icon, and map a type key to a localized label.
 * They also load bitmaps from assets, files or resources, and compute a map's zoom level count.
 * The methods share no state. Those that read TCData.USE_2X pick larger sizes in that mode, and
 * the exit dialog stops SGService when confirmed.
 */
package com.tc.sg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.tc.TCData;
import com.tc.TCUtil;
import com.tc.sg.SGData.MapData;
import com.tc.sg.SGData.PoiData.PoiPoint;
import com.fenvotix.cityguide.wz.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SGUtil {
	private static final String TAG = SGUtil.class.getSimpleName();
	
	/**
	 * Scans the site's POI list in order and returns the first point with a matching id, so a
	 * duplicate id resolves to the earliest point. Returns null when no point matches.
	 */
	public static PoiPoint getPoiPoint(SGData sgData, int id) {
		PoiPoint poiPoint = null;
		for (PoiPoint item : sgData.SITE_DATA.mapData.poiData.poiPoints) {
			if (item.id == id) {
				poiPoint = item;
				break;
			}
		}
		return poiPoint;
	}
	
	/**
	 * Matches titles exactly and case-sensitively against the given map's points and returns the
	 * first match, or null. A null title argument matches nothing, but a point with a null title
	 * throws.
	 */
	public static PoiPoint getPoiPoint(MapData mapData, String title) {
		PoiPoint poiPoint = null;
		for (PoiPoint item : mapData.poiData.poiPoints) {
			if (item.title.equals(title)) {
				poiPoint = item;
				break;
			}
		}
		return poiPoint;
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap the same size as icon, with icon copied in and num drawn over
	 * it in bold white; the input bitmap is only read.
	 */
	public static Bitmap getNumberIcon(Bitmap icon, int num) {
		Bitmap numberIcon = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(numberIcon);
		Paint iconPaint = new Paint();
		iconPaint.setDither(true);
		iconPaint.setFilterBitmap(true);
		Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		Rect dst = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		canvas.drawBitmap(icon, src, dst, iconPaint);

		Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		countPaint.setColor(Color.parseColor("#ffffffff"));
		int offset;
		// In 2x mode the text size and the leftward shift both double: 30 px text with an 8 px
		// shift, versus 15 px with 4 px.
		if (TCData.USE_2X) {
			countPaint.setTextSize(30);
			offset = 8;
		}
		else {
			countPaint.setTextSize(15);
			offset = 4;
		}
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		countPaint.setTextAlign(Paint.Align.CENTER);
		// With Align.CENTER the x value is the text's horizontal centre, moved left by offset. The
		// y value is the baseline, so the digits sit just above the middle. For a 40x40 icon
		// outside 2x mode, the centre is x=16 and the baseline is y=20.
		canvas.drawText(String.valueOf(num), icon.getWidth() / 2 - offset,
				icon.getHeight() / 2, countPaint);
		return numberIcon;
	}
	
	/**
	 * Unrecognised keys return null, and a null type throws on the first equals.
	 */
	public static String getTypeName(Context context, String type) {
		String string = null;
		if (type.equals("attract")) {
			string = context.getResources().getString(R.string.attract_name);
		} else if (type.equals("info")) {
			string = context.getResources().getString(R.string.info_name);
		} else if (type.equals("restroom")) {
			string = context.getResources().getString(R.string.restroom_name);
		} else if (type.equals("diner")) {
			string = context.getResources().getString(R.string.diner_name);
		} else if (type.equals("ticket")) {
			string = context.getResources().getString(R.string.ticket_name);
		} else if (type.equals("landmark")) {
			string = context.getResources().getString(R.string.landmark_name);
		} else if (type.equals("gallery")) {
			string = context.getResources().getString(R.string.gallery_name);
		} else if (type.equals("cafe")) {
			string = context.getResources().getString(R.string.cafe_name);
		} else if (type.equals("restaurant")) {
			string = context.getResources().getString(R.string.restaurant_name);
		} else if (type.equals("museum")) {
			string = context.getResources().getString(R.string.museum_name);
		} else if (type.equals("bookstore")) {
			string = context.getResources().getString(R.string.bookstore_name);
		} else if (type.equals("bar")) {
			string = context.getResources().getString(R.string.bar_name);
		} else if (type.equals("shopping")) {
			string = context.getResources().getString(R.string.shopping_name);
		} else if (type.equals("store")) {
			string = context.getResources().getString(R.string.store_name);
		} else if (type.equals("subway")) {
			string = context.getResources().getString(R.string.subway_name);
		} else if (type.equals("theater")) {
			string = context.getResources().getString(R.string.theater_name);
		} else if (type.equals("bestshot")) {
			string = context.getResources().getString(R.string.bestshot_name);
		} else if (type.equals("hotel")) {
			string = context.getResources().getString(R.string.hotel_name);
		}
		return string;
	}
	
	/**
	 * Returns null if either argument is null. An empty keyword returns the source list itself
	 * rather than a copy, so changes to the result reach the caller's list. Otherwise it returns a
	 * new list of the points whose title contains keyWord (case-sensitive), in source order.
	 */
	public static List<PoiPoint> poiPointFilterKeyWord(
			List<PoiPoint> srcPoiPointList, String keyWord) {
		List<PoiPoint> poiPointList = null;
		if ((null != keyWord) && (null != srcPoiPointList)) {
			if (0 == keyWord.length()) {
				poiPointList = srcPoiPointList;
			} else {
				poiPointList = new ArrayList<PoiPoint>();
				for (PoiPoint poiPoint : srcPoiPointList) {
					if (poiPoint.title.contains(keyWord)) {
						poiPointList.add(poiPoint);
					}
				}
			}
		}
		return poiPointList;
	}
	
	public static void showExitDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.dialog);
		dialog.setContentView(R.layout.tc_exit_dialog);
		// The dialog is stretched to the full screen size stored in TCData before it is shown.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = TCData.SCREEN_WIDTH;
		lp.height = TCData.SCREEN_HEIGHT;
		dialog.getWindow().setAttributes(lp);
		dialog.onWindowAttributesChanged(lp);
		
		// OK and Cancel share this listener. Only OK finishes the activity and stops the service,
		// and the dialog is dismissed in both cases.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.okButton) {
					TCUtil.finishActivity(activity);
					stopMainService(activity);
				}
				dialog.dismiss();
			}
		};
		Button okButton = (Button) dialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(onClickListener);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(onClickListener);
		dialog.show();
	}
	
	public static void stopMainService(Activity activity) {
		Intent serviceIntent = new Intent(activity, SGService.class);
		activity.stopService(serviceIntent);
	}
	
	public static Bitmap createBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * A URI with the asset prefix is opened from the app's assets by the path after the prefix.
	 * Anything else is decoded as a filesystem path. The result is null when the asset cannot be
	 * opened (logged) or the data cannot be decoded.
	 */
	public static Bitmap getBitmapByUri(Context context, String uri) {
		Bitmap bitmap = null;
		if (uri.startsWith("file:///android_asset/")) {
			String filename = uri.substring("file:///android_asset/".length());
			try {
				InputStream is = context.getAssets().open(filename);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "context.getAssets().open(filename);", e);
			}

		} else {
			bitmap = BitmapFactory.decodeFile(uri);
		}
		return bitmap;
	}
	
	public static Bitmap getBitmapByResourceId(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}
	
	/**
	 * The trailing slash lets callers append a file name directly.
	 */
	public static String getSDPath() { 
    	return Environment.getExternalStorageDirectory().getPath() + "/";
	} 
	
	/**
	 * Divides the map size by a 640x960 screen in 2x mode, or by 320x480 otherwise. Each ratio
	 * goes through TCUtil.log2, and the smaller result is floored. For example, a 2560x1920 map in
	 * 2x mode gives ratios 4.0 and 2.0, so the height ratio decides.
	 */
	public static int getLevelCount(MapData mapData) {
		return TCData.USE_2X ? (int) Math.floor(Math.min(TCUtil.log2(mapData.width / 640.0), TCUtil
				.log2(mapData.height / 960.0)))
				: (int) Math.floor(Math.min(TCUtil.log2(mapData.width / 320.0), TCUtil
						.log2(mapData.height / 480.0)));
	}
}
