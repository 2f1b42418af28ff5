package com.selbero.azimov.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

/**
 * A venue (place) of the event database. Venues are linked to the map regions they are shown on
 * through venue_map_region_links.
 */
public class Venue extends DataObject {

    /**
     * The table name
     */
    public static final String TABLE_NAME = "venue";

    /**
     * The columns of the map pins
     */
    public static final Projection PROJECTION_PLACES = new Projection(
            "venue.serial _id",
            "venue.name",
            "venue.subtitle",
            "venue.gps_lat",
            "venue.gps_long",
            "venue.venue_category_ref"
    );

    public Venue() {
    }

    public Venue(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void do_hydrate() {
        // Nothing here
    }

    /**
     * @return the address, empty when the venue has none
     */
    public String address() {
        final String address = getString("address");
        return address != null ? address : "";
    }

    /**
     * @return the latitude, null when the venue has none
     */
    public Double gpsLat() {
        final String lat = getString("gps_lat");
        return lat != null ? Double.valueOf(lat) : null;
    }

    /**
     * @return the longitude, null when the venue has none
     */
    public Double gpsLong() {
        final String lng = getString("gps_long");
        return lng != null ? Double.valueOf(lng) : null;
    }

    /**
     * @return the venue's place in the deep (indoor) map, 0 when it has none
     */
    public int getGeoId() {
        final String geoId = getString("geo_id");
        return geoId != null ? Integer.parseInt(geoId) : 0;
    }

    /**
     * @return true when the venue's map region is in the deep (indoor) map
     */
    public boolean isRegionInDeepMap() {
        return MapRegion.areDeepMapColumnsPresent() && "1".equals(MapRegion.getMapRegionString(
                MapRegion.getMapRegionSerialFromVenueSerial(serial()), "map_region.is_deep_map"));
    }

    public String subtitle() {
        return getString("subtitle");
    }

    public String picture_url() {
        return getString("picture_url");
    }

    /**
     * @return the serial of the venue's category, 0 when it has none
     */
    public int venueCategoryRef() {
        final String ref = getString("venue_category_ref");
        return ref != null ? Integer.parseInt(ref) : 0;
    }

    /**
     * Loads the venues of the venue list, ordered as the event sets them: column 0 is the serial.
     *
     * @param context          the context
     * @param categorySerial   only the venues of this venue category, or -1 for all venues
     * @return the loader
     */
    public static SqlCursorLoader venuesCursorLoader(Context context, long categorySerial) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT venue.serial _id, venue.name FROM venue");
        if (categorySerial > -1) {
            query.sqlAppend(" WHERE venue.venue_category_ref = ?");
            query.sqlArgsAppend(String.valueOf(categorySerial));
        }
        query.sqlAppend(" ORDER BY venue.sort_order, venue.name");
        return new SqlCursorLoader(context, query);
    }

    /**
     * Loads the venues of a map region that have a position, as map pins ordered by name.
     *
     * @param context         the context
     * @param projection      the columns to select, null for PROJECTION_PLACES
     * @param mapRegionSerial the map region serial
     * @param zoomLevel       the camera zoom; every pin of the region is loaded whatever the zoom
     * @param bounds          the visible area to limit the pins to, or null for the whole region
     * @return the loader
     */
    public static SqlCursorLoader placesCursorLoader(Context context, Projection projection, long mapRegionSerial,
                                                     float zoomLevel, LatLngBounds bounds) {
        if (projection == null) {
            projection = PROJECTION_PLACES;
        }
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT " + projection.columnsSql());
        query.sqlAppend(" FROM venue JOIN venue_map_region_links ON venue_map_region_links.venue = venue.serial");
        query.sqlAppend(" WHERE venue_map_region_links.map_region = ?");
        query.sqlArgsAppend(String.valueOf(mapRegionSerial));
        query.sqlAppend(" AND venue.gps_lat IS NOT NULL AND venue.gps_long IS NOT NULL");
        if (bounds != null) {
            query.sqlAppend(" AND venue.gps_lat BETWEEN CAST(? AS REAL) AND CAST(? AS REAL)");
            query.sqlArgsAppend(String.valueOf(bounds.southwest.latitude));
            query.sqlArgsAppend(String.valueOf(bounds.northeast.latitude));
            query.sqlAppend(" AND venue.gps_long BETWEEN CAST(? AS REAL) AND CAST(? AS REAL)");
            query.sqlArgsAppend(String.valueOf(bounds.southwest.longitude));
            query.sqlArgsAppend(String.valueOf(bounds.northeast.longitude));
        }
        query.sqlAppend(" ORDER BY venue.name");
        return new SqlCursorLoader(context, query);
    }
}
