-- Map data for backend.LocalBackend (MapTest): two map regions, venues in two categories, and a
-- tile package (the Old Port region's tiles_url, which the backend builds from these rows).
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Venues', '/venues', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'Map', '/map', 0, 3, NULL);

-- The first region (by sort_order) is the one the map opens on.
INSERT INTO map_region (serial, name, subtitle, tiles_url, gps_lat, gps_long, zoom_level, min_zoom, max_zoom, show_main_map, sort_order, ocean_map)
    VALUES (1, 'Old Port', 'Festival grounds', 'http://localhost:8080/tiles/old_port.zip', 45.5075, -73.5540, 16, 15, 17, 1, 1, 0);
INSERT INTO map_region (serial, name, subtitle, tiles_url, gps_lat, gps_long, zoom_level, min_zoom, max_zoom, show_main_map, sort_order, ocean_map)
    VALUES (2, 'Downtown', 'Convention district', NULL, 45.5030, -73.5615, 17, 14, 19, 1, 2, 0);

INSERT INTO venue_category (serial, name, picture_url, sort_order) VALUES (1, 'Stages', NULL, 1);
INSERT INTO venue_category (serial, name, picture_url, sort_order) VALUES (2, 'Halls', NULL, 2);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 1, 1);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (2, 'Harbour Hall', 'Talks and workshops', '20 Harbour Road', NULL, 45.5080, -73.5552, 0, 2, 2);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (3, 'Clock Tower Stage', 'Night concerts', '5 Clock Tower Pier', NULL, 45.5086, -73.5519, 0, 1, 3);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (4, 'Convention Centre', 'Exhibition halls', '100 Congress Avenue', NULL, 45.5036, -73.5609, 0, 2, 4);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (5, 'Square Stage', 'Street performances', '2 Market Square', NULL, 45.5025, -73.5623, 0, 1, 5);

INSERT INTO venue_map_region_links (venue, map_region) VALUES (1, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (2, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (3, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (4, 2);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (5, 2);
