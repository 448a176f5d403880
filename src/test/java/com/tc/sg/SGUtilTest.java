/*
 * Robolectric tests that pin SGUtil's results against the app's bundled resources and
 * site_data.json, so editing that asset or the strings can break them. Native graphics mode gives
 * bitmaps real pixels, which the icon test counts.
 */
package com.tc.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.fenvotix.cityguide.wz.R;
import com.tc.TCData;
import com.tc.sg.SGData.PoiData.PoiPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SGUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void exitDialogOkFinishesAndStopsTheServiceCancelOnlyDismisses() {
		// setup() runs create, start and resume, so SGBaseActivity.onCreate has already loaded
		// SG_DATA and the screen facts.
		Activity activity = Robolectric.buildActivity(SGMapActivity.class).setup().get();
		SGUtil.showExitDialog(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancelButton).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		// Cancel must only dismiss: the activity keeps running and no service stop is recorded.
		assertNull(shadowOf(activity).getNextStoppedService());

		SGUtil.showExitDialog(activity);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.okButton).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		assertEquals(SGService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void poiLookUps() throws Exception {
		SGData sgData = new SGData(context);
		assertEquals("五马街", SGUtil.getPoiPoint(sgData, 2).title);
		assertNull(SGUtil.getPoiPoint(sgData, 99));
		assertEquals(1, SGUtil.getPoiPoint(sgData.SITE_DATA.mapData, "江心屿").id);
		// Title lookup is exact, so a prefix of an existing title finds nothing.
		assertNull(SGUtil.getPoiPoint(sgData.SITE_DATA.mapData, "江心"));

		List<PoiPoint> all = sgData.SITE_DATA.mapData.poiData.poiPoints;
		// A null keyword or a null list gives null, and an empty keyword returns the very same
		// list object.
		assertNull(SGUtil.poiPointFilterKeyWord(all, null));
		assertNull(SGUtil.poiPointFilterKeyWord(null, "江"));
		assertSame(all, SGUtil.poiPointFilterKeyWord(all, ""));
		// Unlike the exact lookup, the keyword search returns two points for this title, kept in
		// list order.
		List<PoiPoint> found = SGUtil.poiPointFilterKeyWord(all, "江心屿");
		assertEquals(2, found.size());
		assertEquals(1, found.get(0).id);
		assertEquals(3, found.get(1).id);

		for (String type : Arrays.asList("attract", "info", "restroom", "diner", "ticket", "landmark", "gallery", "cafe",
				"restaurant", "museum", "bookstore", "bar", "shopping", "store", "subway", "theater", "bestshot", "hotel")) {
			// Each type needs a string resource named type plus _name. The lookup is
			// case-sensitive, so Hotel gives null.
			int id = context.getResources().getIdentifier(type + "_name", "string", context.getPackageName());
			assertEquals(context.getString(id), SGUtil.getTypeName(context, type));
		}
		assertNull(SGUtil.getTypeName(context, "Hotel"));
	}

	@Test
	public void numberIconDrawsOnACopyLeftOfCentre() {
		// USE_2X is static and is left set after this test; the level test sets it explicitly for
		// that reason.
		TCData.USE_2X = true;
		Bitmap icon = SGUtil.createBitmap(60, 60);
		icon.eraseColor(Color.BLUE);
		Bitmap numbered = SGUtil.getNumberIcon(icon, 1);
		assertEquals(60, numbered.getWidth());
		assertEquals(60, numbered.getHeight());
		int white = 0;
		int sumX = 0;
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 60; y++) {
				// The source icon must stay all blue, so the number is drawn on a new bitmap of
				// the same size.
				assertEquals(Color.BLUE, icon.getPixel(x, y));
				if (numbered.getPixel(x, y) == Color.WHITE) {
					white++;
					sumX += x;
				}
			}
		}
		assertTrue(white > 0);
		// The mean x of the white pixels must be 22 within 3, which is left of the centre at 30 on
		// a 60-pixel icon.
		assertEquals(22, sumX / white, 3);
	}

	@Test
	public void bitmapsFromAssetsFilesAndResources() throws Exception {
		assertEquals(16, SGUtil.getBitmapByUri(context, "file:///android_asset/poi.png").getWidth());
		// An asset that does not exist gives null rather than an exception.
		assertNull(SGUtil.getBitmapByUri(context, "file:///android_asset/none.png"));

		File file = new File(context.getCacheDir(), "icon.png");
		FileOutputStream out = new FileOutputStream(file);
		SGUtil.createBitmap(3, 4).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A plain path without a scheme is read as a file, so the 3 by 4 bitmap comes back 4
		// pixels high.
		assertEquals(4, SGUtil.getBitmapByUri(context, file.getPath()).getHeight());

		assertNotNull(SGUtil.getBitmapByResourceId(context, android.R.drawable.star_on));
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", SGUtil.getSDPath());
	}

	@Test
	public void levelCountFollowsTheBaseScreen() throws Exception {
		SGData.MapData mapData = new SGData(context).SITE_DATA.mapData;
		TCData.USE_2X = true;
		// With the bundled map, the 2x artwork needs one level fewer than the base screen: 2
		// against 3.
		assertEquals(2, SGUtil.getLevelCount(mapData));
		TCData.USE_2X = false;
		assertEquals(3, SGUtil.getLevelCount(mapData));
	}
}
