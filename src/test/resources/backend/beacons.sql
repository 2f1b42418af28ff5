-- Beacon data for backend.LocalBackend on top of event_db_schema.sql: two beacons (majors 100 and
-- 200), a welcome on arrival and a goodbye on departure at 100, a dwell message with footfall
-- tracking at 200; beacons turned on in the settings.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');
INSERT INTO settings (name, value) VALUES ('CONFIG_beacon_all_enable', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_beacon_gimbal_all_enable', '1');
INSERT INTO settings (name, value) VALUES ('AUTH_gimbal_api_key', 'local-gimbal-key');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Venues', '/venues', 0, 1, NULL);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5075, -73.5540, NULL, NULL, 1);

INSERT INTO beacon_device (serial, major) VALUES (1, '100');
INSERT INTO beacon_device (serial, major) VALUES (2, '200');

-- 10: once an hour at most; 11: every departure; 12: after 5 s near beacon 200, tracks footfall
INSERT INTO beacon_action (serial, message, deep_link_url, trigger_time_start, trigger_time_stop, on_departure, on_arrival, linger_seconds, img_icon, fallback_deep_link_url, fallback_message, background_mode, in_range, track_footfall, trigger_frequency)
    VALUES (10, 'Welcome to {:name:}', '/details?type=venue&serial=1', NULL, NULL, 0, 1, 0, NULL, NULL, NULL, 1, 0, 0, 3600);
INSERT INTO beacon_action (serial, message, deep_link_url, trigger_time_start, trigger_time_stop, on_departure, on_arrival, linger_seconds, img_icon, fallback_deep_link_url, fallback_message, background_mode, in_range, track_footfall, trigger_frequency)
    VALUES (11, 'Thanks for visiting', '/venues', NULL, NULL, 1, 0, 0, NULL, NULL, NULL, 1, 0, 0, 1);
INSERT INTO beacon_action (serial, message, deep_link_url, trigger_time_start, trigger_time_stop, on_departure, on_arrival, linger_seconds, img_icon, fallback_deep_link_url, fallback_message, background_mode, in_range, track_footfall, trigger_frequency)
    VALUES (12, 'You are near the bar', '/map?lat=45.5076&lng=-73.5541&level=2', NULL, NULL, 0, 0, 5, NULL, NULL, NULL, 1, 0, 1, 3600);

INSERT INTO beacon_device_beacon_action_links (beacon_action, beacon_device) VALUES (10, 1);
INSERT INTO beacon_device_beacon_action_links (beacon_action, beacon_device) VALUES (11, 1);
INSERT INTO beacon_device_beacon_action_links (beacon_action, beacon_device) VALUES (12, 2);
