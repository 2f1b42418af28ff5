-- Sample data for backend.LocalBackend: a small event on top of event_db_schema.sql.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO theme (name, type, value, resolution, os, requirement) VALUES ('actionbar_bgColor', 'color', '#3366CC', NULL, 'all', NULL);

INSERT INTO settings (name, value) VALUES ('app_password', '');
INSERT INTO settings (name, value) VALUES ('CONFIG_venue_details_show_event_row_thumbnail', 'true');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Venues', '/venues', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'Map', '/map', 0, 3, NULL);

INSERT INTO map_region (serial, name, subtitle, tiles_url, gps_lat, gps_long, zoom_level, min_zoom, max_zoom, show_main_map, sort_order, ocean_map)
    VALUES (1, 'Old Port', 'Festival grounds', NULL, 45.5075, -73.5540, 16, 12, 19, 1, 1, 0);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 0, 1);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (2, 'Harbour Hall', 'Talks and workshops', '20 Harbour Road', NULL, 45.5080, -73.5552, 0, 0, 2);

INSERT INTO venue_map_region_links (venue, map_region) VALUES (1, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (2, 1);
