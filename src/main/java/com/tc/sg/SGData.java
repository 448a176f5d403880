/*
 * Reads the whole asset site_data.json in one pass and fills a fixed tree of holders: the map
 * size, its points of interest in file order, and the route names. All parsing happens in the
 * constructor. The holders are public fields with mutable lists, so callers read them directly and
 * can change them.
 */
package com.tc.sg;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The guide's site: its map with the points of interest, and its routes. Read from the asset
 * site_data.json.
 */
public class SGData {
	public final SiteData SITE_DATA = new SiteData();

	public SGData(Context context) throws IOException, JSONException {
		Scanner scanner = new Scanner(context.getAssets().open("site_data.json"), "UTF-8");
		// The \\A delimiter matches only at the start of input, so next() returns the entire file
		// as one token. An empty asset makes next() throw NoSuchElementException.
		JSONObject site = new JSONObject(scanner.useDelimiter("\\A").next());
		scanner.close();
		JSONObject map = site.getJSONObject("map");
		SITE_DATA.mapData.width = map.getInt("width");
		SITE_DATA.mapData.height = map.getInt("height");
		JSONArray pois = map.getJSONArray("pois");
		for (int i = 0; i < pois.length(); i++) {
			JSONObject poi = pois.getJSONObject(i);
			PoiData.PoiPoint poiPoint = new PoiData.PoiPoint();
			// A point without an integer id or without a title throws JSONException, and that
			// aborts the whole load.
			poiPoint.id = poi.getInt("id");
			poiPoint.title = poi.getString("title");
			SITE_DATA.mapData.poiData.poiPoints.add(poiPoint);
		}
		JSONArray routes = site.getJSONArray("routes");
		for (int i = 0; i < routes.length(); i++) {
			SITE_DATA.routeData.routes.add(routes.getString(i));
		}
	}

	public static class SiteData {
		public final MapData mapData = new MapData();
		public final RouteData routeData = new RouteData();
	}

	public static class MapData {
		public int width;
		public int height;
		public final PoiData poiData = new PoiData();
	}

	public static class PoiData {
		public final List<PoiPoint> poiPoints = new ArrayList<PoiPoint>();

		public static class PoiPoint {
			public int id;
			public String title;
		}
	}

	/**
	 * The route names, in the order the site lists them.
	 */
	public static class RouteData {
		public final List<String> routes = new ArrayList<String>();
	}
}
