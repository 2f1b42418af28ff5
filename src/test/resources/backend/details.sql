-- Details screen data for backend.LocalBackend (DetailsTest): a venue whose details show a header,
-- its map, its address and a section of an unknown style; an event at that venue whose details
-- show a header and the venue's map.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'All venues', '/venues', 0, 2, NULL);

INSERT INTO map_region (serial, name, subtitle, tiles_url, gps_lat, gps_long, zoom_level, min_zoom, max_zoom, show_main_map, sort_order, ocean_map)
    VALUES (1, 'Old Port', 'Festival grounds', NULL, 45.5075, -73.5540, 16, 15, 17, 1, 1, 0);

INSERT INTO venue_category (serial, name, picture_url, sort_order) VALUES (1, 'Stages', NULL, 1);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 1, 1);
INSERT INTO venue_map_region_links (venue, map_region) VALUES (1, 1);

INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, is_whatson, sort_order)
    VALUES (1, 'Opening Concert', 'The festival starts', NULL, 1, '2030-06-01 20:00:00', '2030-06-01 22:00:00', NULL, 1, 1);

-- The sections show in sort_order, not in serial order; an unknown style is never shown.
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (1, 'venue', 'Address', 'action_address', NULL, NULL, NULL, 3);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (2, 'venue', 'Location', 'venue_map', NULL, NULL, NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (3, 'venue', NULL, 'header', NULL, NULL, NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (4, 'venue', 'Coming soon', 'hologram_tour', NULL, NULL, NULL, 4);

INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (5, 'event', NULL, 'header', NULL, NULL, NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (6, 'event', 'Where', 'venue_map', NULL, NULL, NULL, 2);
