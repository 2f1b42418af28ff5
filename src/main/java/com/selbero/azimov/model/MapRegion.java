package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.enums.MapMode;
import com.selbero.azimov.fragments.Places_F;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.SQLException;

/**
 * The model for the map_region object in the database
 *
 */
public class MapRegion extends DataObject {
	
	public final static String PREF_NAME = "map_region_serial";
	private static final String PREF_OVERLAY_FILES_COPIED = "com.selbero.azimov.model.Model.PREF_OVERLAY_FILES_COPIED";
	private static final String PREF_OVERLAY_FILES_COPYING = "com.selbero.azimov.model.Model.PREF_OVERLAY_FILES_COPYING";
	private static final String TAG = "MapRegion";
	
	// !!! NB - The indexes below are used in the projection list     
	public static final int GPS_LAT_INDEX = 3;
	/**
	 * The GPS_* values are column positions in PROJECTION_MAP_REGION_LIST, counted from 0 with _id
	 * at 0. Reordering or inserting projection columns shifts them.
	 */
	public static final int GPS_LNG_INDEX = 4;
	/**
	 * zoom_level is at position 5, after gps_lat (3) and gps_long (4).
	 */
	public static final int GPS_ZOOM_LEVEL = 5;
	public static final int GPS_ZOOM_MAX = 8;
	public static final int GPS_ZOOM_MIN = 7;

	/**
	 * The default map region projection
	 */
	public static final Projection PROJECTION_MAP_REGION_LIST = 
		new Projection(
			"map_region.serial _id",
			"map_region.name",
			"map_region.tiles_url",
			"map_region.gps_lat",
			"map_region.gps_long",
			"map_region.zoom_level",
			"map_region.show_main_map",
			"map_region.min_zoom",
			"map_region.max_zoom",
			"map_region.sort_order",
			"map_region.subtitle",
			"map_region.ocean_map"
		);

	public MapRegion() {
		// Nothing here
	}
	
	@Override
	public String getTableName() {
		return "map_region";
	}
	
	/**
	 * The last selected map region serial from the preferences,
	 * or the first map region if none was selected yet
	 * 
	 * @return the current map region serial
	 */
	public static long getCurrentMapRegionSerial() {
		
		// A stored serial is returned even if that region is now hidden. Otherwise the first
		// visible region is used, or -1 when there is none.
		if(Prefs.getInstance().contains(MapRegion.PREF_NAME)) {
			return Prefs.getInstance().get(MapRegion.PREF_NAME, 0L);
		} else {
			return getFirstMapRegionSerial();
		}
	}
	
	/**
	 * Sets the current map region in the preferences
	 * @param serial
	 */
	public static void setCurrentMapRegionSerial(long serial) {
		Prefs.getInstance().put(MapRegion.PREF_NAME, serial);
	}
	
	/**
	 * Sets the current MapRegion from
	 * a particular DeepMapLevel serial
	 */
	public static void setMapRegionFromDeepMapLevel(long deepMapLevelSerial) {
		
	    // Select the map region
	    String sql = 
		"SELECT map_region.serial "
			+ "FROM polygons "
			+ "JOIN geo_mapping ON polygons.geo_id=geo_mapping.geo_id "
			+ "JOIN map_region ON deep_map_centre_id=legacy_id "
		+ "WHERE level=?";
	    
	    // The level is bound as an argument, not concatenated. Only the first row is used, and
	    // with no row the stored region stays as it was.
	    String selectionArgs[] = { String.valueOf(deepMapLevelSerial) };
	    Cursor c =Database.getDB().query(sql, selectionArgs);
	    
	    if(c != null) {
	    	if(c.moveToFirst()) {
	    		long serial = c.getLong(0);
	    		setCurrentMapRegionSerial(serial);
	    	}
	    	c.close();
	    }
	}
	
	/**
	 * Gets the map region DeepMap centre ID
	 * 
	 * @param mapRegionSerial the serial from the Mob-Web MapRegion
	 * 
	 * @return the Deep-Map centre ID
	 */
	public static String getMapRegionDeepMapCentreId(long mapRegionSerial) {
		String id = null;
		
		// Get the cursor
		Cursor c = getMapRegionCursor(mapRegionSerial);
		// deep_map_centre_id is only in the projection once Deep Map is enabled, because
		// setDeepMapExtraSelect adds it.
		if(c != null) {
			if(c.moveToFirst()) {
				id = c.getString(c.getColumnIndex("map_region.deep_map_centre_id"));
			}
			c.close();
		}
		return id;
	}
	
	/**
	 * @return the overlay_url for the current maps
	 */
	public static String getCurrentOverlayUrl() {
		long serial = getCurrentMapRegionSerial();
		return getOverlayUrl(serial);
	}
	
	/**
	 * @return true if the current map is an 'ocean' map
	 *         meaning a map outside the project region
	 */
	public static boolean isCurrentMapRegionInOcean() {
		long serial = getCurrentMapRegionSerial();
		return isMapRegionInOcean(serial);
	}
	
	/**
	 * @param mapRegionSerial the Mob-Web map region serial
	 * @return true if the MapRegion is an Ocean (out-of-region) map
	 * 
	 */
	public static boolean isMapRegionInOcean(long mapRegionSerial) {
		String str = MapRegion.getMapRegionString(mapRegionSerial, "map_region.ocean_map");
		// Only the exact string "1" counts as ocean. Null, a missing region or any other value
		// reads as false.
		return "1".equals(str);
	}
	
	/**
	 * @return the num MapRegions in the DB
	 */
	public static int getCount() {
		// Counts only regions with show_main_map=1.
		Cursor mr = MapRegion.getMapRegionsCursor();
		int count = 0;
		if(mr != null) {
			count = mr.getCount();
			mr.close();
		}
		return count;
	}
	
	
	/**
	 * @return the serial of the first map region, or -1 if none are defined
	 */
	public static long getFirstMapRegionSerial() {
		// Stays -1 when there are no visible regions or the query failed and returned null.
		long serial = -1;
		Cursor c = MapRegion.getMapRegionsCursor();
		if(c != null) {
			if(c.moveToFirst()) {
				// "_id" is the alias given to map_region.serial in the projection.
				serial = c.getLong(MapRegion.PROJECTION_MAP_REGION_LIST.index("_id"));
			}
			c.close();
		}
		return serial;
	}
	
	/**
	 * @return the sql query to use to populate the map region list
	 */
	public static SqlQuery getMapRegionsQuery() {
		
		// The ORDER BY decides which region getFirstMapRegionSerial treats as the default.
		SqlQuery ret = new SqlQuery();
		
		// Set the extra fields selected
		setDeepMapExtraSelect();
		
		// The sql statement
		String sql = 
		
		"SELECT " 
		+  PROJECTION_MAP_REGION_LIST.columnsSql() 
		+ " FROM map_region"
		+ " WHERE map_region.show_main_map=1"
		+ " ORDER BY map_region.sort_order, map_region.name, map_region.subtitle";
		
		ret.sqlAppend(sql);
		
		return ret;
	}
	
	
	 /**
	 * Updates the Projection List columns
	 * with the Deep Map columns, if Deep Map
	 * is enabled
	 */
	public static void setDeepMapExtraSelect() {
		// The projection is a shared static object, so added columns affect every later query and
		// every index() lookup on it.
		if( DeepMapSettings.getInstance().isEnabled()) {
			PROJECTION_MAP_REGION_LIST.addColumn("map_region.is_deep_map");
			PROJECTION_MAP_REGION_LIST.addColumn("map_region.deep_map_centre_id");
		}	
	}
	
	/**
	 * @param mapRegionSerial the serial of the map region
	 * 
	 * @return the sql query to select the given map region
	 */
	public static SqlQuery getMapRegionQuery(long mapRegionSerial) {
		
		SqlQuery ret = new SqlQuery();
		
		// Set the extra fields selected
		setDeepMapExtraSelect();
		
		// The sql statement
		String sql = 
		"SELECT " 
			+  PROJECTION_MAP_REGION_LIST.columnsSql() 
		+ " FROM map_region"
		+ " WHERE map_region.show_main_map=1"
		+ " AND serial=" 
		+ mapRegionSerial;
		
		ret.sqlAppend(sql);
		
		return ret;
	}
	
	/**
	 * @param context the calling context
	 * 
	 * @return a sql cursor loader to use
	 */
	public static SqlCursorLoader getMapRegionsCursorLoader(Context context) {
		SqlQuery query = getMapRegionsQuery();
		return new SqlCursorLoader(context, query);
	}
	
	/**
	 * @return a cursor for the map region for the given venueSerial
	 */
	public static Cursor getMapRegionCursorFromVenueSerial(long venueSerial) {
		long serial = getMapRegionSerialFromVenueSerial(venueSerial);
		return getMapRegionCursor(serial);
	}
	
	
	/**
	 * Returns the serial of the map region for a venue
	 * if one exists, or -1
	 */
	public static long getMapRegionSerialFromVenueSerial(long venueSerial) {
		
	    // Stays -1 when the venue has no link or the query fails. With several links, only the
	    // first row's region is used.
	    long serial = -1;
	    Cursor cursor = null;
	    try {
	    	cursor = Database.getDB().query("SELECT map_region FROM venue_map_region_links WHERE venue="+venueSerial);
	    } catch (SQLException e) {Log.e(TAG, "getMapRegionSerialFromVenueSerial", e);}
	    
	   if(cursor != null) { 
	    if(cursor.moveToFirst()) {
	      serial = cursor.getLong(0);
	    }
	    
	    cursor.close();
	   }
	  
	   return serial;
	}
	
	/**
	 * @return the cursor for the given map region serial
	 */
	public static Cursor getMapRegionCursor(long mapRegionSerial) {
		// Null is returned when the query throws, so callers must check before use.
		Cursor ret = null;
		try {
			SqlQuery query = getMapRegionQuery(mapRegionSerial);
			ret = Database.getDB().query(query);
		} catch (SQLException e) {Log.e(TAG, "getMapRegionCursor", e);}
		return ret;
	}
	
	/**
	 * @param serial the venue serial
	 * @return SQL query
	 */
	public static String getMapRegionDataFromSerial(long serial) {
		
		// Set the extra fields selected
		setDeepMapExtraSelect();
		
		// The parameter is a venue serial, not a region serial. This returns SQL text, and only
		// regions shown on the main map can match.
		return "SELECT " + PROJECTION_MAP_REGION_LIST.columnsSql() + " FROM map_region JOIN  venue_map_region_links ON venue_map_region_links.map_region = serial WHERE map_region.show_main_map=1 AND  venue_map_region_links.venue = " + serial ;
	}
	
	/**
	 * @return the cursor for all map regions shown on the main map
	 */
	public static Cursor getMapRegionsCursor() {
		Cursor ret = null;
		try {
			SqlQuery query = getMapRegionsQuery();
			ret = Database.getDB().query(query.getSql());
		} catch (SQLException e){Log.e(TAG, "getMapRegionsCursor", e);}
		
		return ret;
	}
	
	
	
	/**
	 * @param venueSerial the serial of the venue for which to find the map region
	 * 
	 * @return the overlay_url for the map region associated with a given venue
	 */
	public static String getOverlayUrlFromVenueSerial(long venueSerial) {
		
		long serial = getMapRegionSerialFromVenueSerial(venueSerial);
		return getOverlayUrl(serial);
	}
	
	
	
	/**
	 * @param mapRegionSerial the serial of the map region in question
	 * @param columnName the table column being queried
	 * 
	 * @return the specified table column value for the map region
	 */
	public static String getMapRegionString(long mapRegionSerial, String columnName) {
		
		String ret = null;
		Cursor c = null;
		
		try { 
			// Yields null when the region is missing, hidden, or the query fails. columnName must
			// resolve through the projection's index(), and the cursor is always closed in
			// finally.
			SqlQuery query = getMapRegionQuery(mapRegionSerial);
			c = Database.getDB().query(query);			
			if(c.moveToFirst()) {
				ret = c.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index(columnName));
			}
			
		} catch (SQLException ex) {
					 	Log.e(TAG, "getMapRegionString", ex); 
		} finally {
				 	if(c != null) 
				  		c.close();
		}
			
		return ret;
	}
	
	
	/**
	 * @param mapRegionSerial the serial of the map region in question
	 * 
	 * @return the overlay_url for the map region
	 */
	public static String getOverlayUrl(long mapRegionSerial) {
		return getMapRegionString(mapRegionSerial, "tiles_url");
	}
	
	
	/**
	 * @return map region name and subtitle (if exists) of the selected map region i.e. showing on the map
	 */
	public static String getCurrentMapRegionNameSubtitle() {
		long mapRegionSerial = getCurrentMapRegionSerial();
		String name = getMapRegionString(mapRegionSerial, "name");
		String subtitle = getMapRegionString(mapRegionSerial, "subtitle");
		
		
		// For example, name "Arena" with subtitle "North" gives "Arena - North". An empty or null
		// subtitle leaves the name alone.
		if(!TextUtils.isEmpty(subtitle)) {
			name += " - " + subtitle;  
		}
		
		return name;
	}
	
	
	
	/**
	 * Returns the overlay-url from the name of a
	 * packaged map - e.g. 'sat_arena' returns the 
	 * overlay-url for the arena
	 * 
	 * @param packagedMapName the name of the packaged map file without extension
	 * 
	 * @return the overlay-url matching the packaged map name
	 */
	public static String getOverlayUrlFromPackagedMapName(String packagedMapName) {
		String ret = null;
		Cursor c = null;
		
		try {
			// The pattern is "%name.%", so 'sat_arena' matches a tiles_url containing "sat_arena."
			// such as ".../sat_arena.zip". In LIKE, "_" and "%" inside the name act as wildcards.
			// Only the first matching row is returned.
			String sql = "SELECT tiles_url FROM map_region WHERE tiles_url LIKE ?";
			String selectionArgs[] = { "%" + packagedMapName + ".%" };
			c = Database.getDB().query(sql, selectionArgs);
			
			if(c.moveToFirst()) {
				ret = c.getString(0);
			}
			
		} catch (SQLException e){Log.e(TAG, "getOverlayUrlFromPackagedMapName", e);} 
		finally {
			if(c != null)
				c.close();
		}
		
		return ret;
	}
	
	
	
	
	/**
	 * Whether the map for overlay url is packaged
	 * or not
	 * 
	 * @param context the calling context
	 * @param overlayUrl the overlay URL of the map region
	 * 
	 * @return true, if the map region data is found packaged
	 * in the app
	 */
	public static boolean isMapRegionPackaged(Context context, String overlayUrl) {
		
		boolean isPackaged = false;
		
		if(null != overlayUrl) {
			AssetManager assetManager = context.getAssets();
			String[] files;
			try {
				
				// Extract all the packaged maps
				files = assetManager.list( "overlays" );
				// Every asset costs one database query. The loop does not stop at the first match,
				// and a false result needs no match at all.
				for( String file: files ) {
					
					// Check for the URL depending on zipped
					String filePart = file.replace( ".mp3", "" );
					String fileUrl = getOverlayUrlFromPackagedMapName(filePart);
					
					// If we found the correct URL
					if(!TextUtils.isEmpty( fileUrl ) && fileUrl.equals( overlayUrl )) {
						isPackaged = true;
					}
				}
				
			} catch( IOException ex ) {
				Log.e( "MapRegion.isMapRegionPackaged()", "Failed to check assets overlays", ex );
			}
		}
		
		
	    return isPackaged;
	}
	
	
	/**
	 * Prepare the map tiles for the map regions.
	 * If CONFIG.mapsUsePackaged is true, then this will
	 * set up all the packaged maps, so they can be used
	 * immediately
	 * 
	 * @param context the calling context
	 */
	public static void prepareMapTiles(Context context) {

        // check open gl version here
        if(!Util.isOpenGlV2Ready(context)) {
            // Without OpenGL ES 2 support, neither the packaged copy nor the bulk download runs.
            return;
        }
        
		// Load up packaged maps
		if(CONFIG.mapsUsePackaged() && ! areOverlayMapsCopied() && !areOverlayMapsCopying()) {
			
			MapRegion.setOverlayMapsCopying(true);
			AssetManager assetManager = context.getAssets();
			String[] files;
			try {
				files = assetManager.list( "overlays" );
				for( String file: files ) {
						// Get the URL of the map regions
						String filePart = file.replace( ".mp3", "" );
						String fileUrl = getOverlayUrlFromPackagedMapName(filePart);
						
						// If we found the correct URL
						if( !TextUtils.isEmpty( fileUrl )) {
													
							// Assets with no matching region are skipped. Each unzipped overlay
							// posts a refresh for its own URL so a visible map can reload.
							InputStream in = assetManager.open( "overlays/" + file );
							MapTileDownloader.unzipOverlay(context, in, 0L, null, fileUrl);
							Places_F.OnMapRefresh refreshEvent = new Places_F.OnMapRefresh(fileUrl);
							BusProvider.getInstance().post(refreshEvent);
						}
				}
			} catch( IOException ex ) {
				Log.e( "MapRegion.copyOverlaysToDevice()", "Failed to copy assets overlays", ex );
			}
			
			// Both flags are set even after an IOException, so a failed copy is not attempted
			// again.
			MapRegion.setOverlayMapsCopying(false);
			MapRegion.setOverlayMapsCopied();
		}
		
		
		// Download all
		if(CONFIG.mapsDownloadAllOverlays()) {
			// This runs regardless of the packaged step and requests every visible region,
			// including ones just copied from assets.
			Cursor c = getMapRegionsCursor();
			if(c != null) {
				while(c.moveToNext()) {
					String url = c.getString(c.getColumnIndex("map_region.tiles_url"));
					MapTileDownloader.downloadTilePackage(context, url, null);
				}
				c.close();
			}
		}
	}
	
	
	
	/*
	 * Maps preferences
	 */
	
	
	private static void setOverlayMapsCopying(boolean copying) {
		Prefs.getInstance().put(PREF_OVERLAY_FILES_COPYING, copying);
	}
	
	public static boolean areOverlayMapsCopying() {
		return Prefs.getInstance().get(PREF_OVERLAY_FILES_COPYING, false);
	}
	
	private static boolean areOverlayMapsCopied() {
		return Prefs.getInstance().get(PREF_OVERLAY_FILES_COPIED, false);
	}
	
	private static void setOverlayMapsCopied() {
		Prefs.getInstance().put(PREF_OVERLAY_FILES_COPIED, true);
	}
	
	/**
	 * @return true, if the local database contains the Deep-Map columns
	 */
	public static boolean areDeepMapColumnsPresent() {
		// Lets callers tell whether the local schema has the Deep-Map columns before selecting
		// them.
		return SqliteDB.fieldExists(Database.getDB(), "map_region" , "map_region.is_deep_map");
	}
	
	@Override
	protected void do_hydrate() {
		// Nothing here
	}
	
	/*
	 * Get the default mode 
	 */
	public static MapMode getDefaultMapMode() {
		// Deep map is chosen only when Deep Map is enabled and the current region's is_deep_map is
		// exactly "1". Otherwise Google map mode is used.
		MapMode m = MapMode.gmap;
		// Set deep-map, if enabled
		if(DeepMapSettings.getInstance().isEnabled()){
			String isDeep = getMapRegionString(getCurrentMapRegionSerial(), "map_region.is_deep_map");
			if("1".equals(isDeep)) {
				m = MapMode.deepMap;
			}
		}
		
		return m;
	}
}
