-- Deep (indoor) map data for backend.LocalBackend (DeepMapTest): deep maps on in the settings, a
-- map region that is in the deep map, its venues with their rooms' geo ids, and the venue details
-- with a map section. Hall B's region is not in the deep map.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');
INSERT INTO settings (name, value) VALUES ('CONFIG_deep_map', '{"enabled":1,"routingEnabled":1}');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'All venues', '/venues', 0, 2, NULL);

INSERT INTO map_region (serial, name, subtitle, tiles_url, gps_lat, gps_long, zoom_level, min_zoom, max_zoom, show_main_map, sort_order, ocean_map, is_deep_map, deep_map_centre_id)
    VALUES (1, 'Congress Centre', 'Indoor halls', NULL, 45.5036, -73.5609, 18, 16, 20, 1, 1, 0, 1, 'CC1');

INSERT INTO map_region (serial, name, subtitle, tiles_url, gps_lat, gps_long, zoom_level, min_zoom, max_zoom, show_main_map, sort_order, ocean_map, is_deep_map, deep_map_centre_id)
    VALUES (2, 'Riverside', 'Outdoor grounds', NULL, 45.5080, -73.5552, 16, 14, 18, 1, 2, 0, 0, NULL);

INSERT INTO geo_mapping (geo_id, legacy_id) VALUES (4217, 'CC1');
INSERT INTO polygons (geo_id, level) VALUES (4217, 0);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Hall A', 'Ground floor', '100 Congress Avenue', NULL, 45.5036, -73.5609, 4217, 0, 1);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (2, 'Hall B', 'River terrace', '20 Harbour Road', NULL, 45.5080, -73.5552, 4301, 0, 2);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (1, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (2, 2);

INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (1, 'venue', NULL, 'header', NULL, NULL, NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (2, 'venue', 'Where', 'venue_map', NULL, NULL, NULL, 2);
