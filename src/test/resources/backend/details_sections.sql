-- Details sections data for backend.LocalBackend: a venue and an event at it, each with a details
-- screen of favourite, address, categories and share sections, on top of event_db_schema.sql.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'All venues', '/venues', 0, 2, NULL);

INSERT INTO venue_category (serial, name, picture_url, sort_order) VALUES (1, 'Stages', NULL, 1);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order, access_restriction, access_effect)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 1, 1, NULL, NULL);

-- The event's index entries (event types), linked through event_event_type_links
INSERT INTO event_type (serial, name, subtitle, picture_url, venue_ref, details_display_type, sort_order) VALUES (20, 'Music', NULL, NULL, 0, NULL, 1);
INSERT INTO event_type (serial, name, subtitle, picture_url, venue_ref, details_display_type, sort_order) VALUES (21, 'Outdoors', NULL, NULL, 0, NULL, 2);

INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, hashtag, is_whatson, sort_order, access_restriction, access_effect)
    VALUES (10, 'Opening Concert', 'The first night', NULL, 1, '2030-06-01 23:00:00', '2030-06-02 00:30:00', NULL, NULL, 1, 1, NULL, NULL);
INSERT INTO event_event_type_links (event, event_type) VALUES (10, 20);
INSERT INTO event_event_type_links (event, event_type) VALUES (10, 21);

-- The sections of the venue and event details screens, top to bottom
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (1, 'venue', NULL, 'header', NULL, NULL, NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (2, 'venue', NULL, 'add_favorite', NULL, NULL, NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (3, 'venue', 'Address', 'action_address', NULL, NULL, NULL, 3);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (4, 'venue', 'Category', 'categories', NULL, NULL, NULL, 4);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (5, 'venue', NULL, 'share', NULL, NULL, NULL, 5);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (11, 'event', NULL, 'header', NULL, NULL, NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (12, 'event', NULL, 'add_favorite', NULL, NULL, NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (13, 'event', 'Where', 'action_address', NULL, NULL, NULL, 3);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (14, 'event', 'Tracks', 'categories', NULL, NULL, NULL, 4);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order) VALUES (15, 'event', NULL, 'share', NULL, NULL, NULL, 5);
