-- The settings, debug and rating screens for backend.LocalBackend (see backend.AccountApi for the
-- "-- attendee:" lines): a guide with analytics (the attendee id too) and location push on, and an
-- attendee who may use direct messages; the menu's profile and logout rows show who is logged in.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0
-- attendee: serial=1; user=ada; pass=analytical; email=ada@example.org; first_name=Ada; last_name=Lovelace; roles=speaker; permissions=attendee_list,direct_message; profile_visible=1

INSERT INTO info (serial, db_version, gps_lat, gps_long, google_analytics_mobile_application_code, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 'UA-0000-1', 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');
INSERT INTO settings (name, value) VALUES ('CONFIG_beacon_all_enable', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_beacon_gimbal_all_enable', '1');
INSERT INTO settings (name, value) VALUES ('AUTH_gimbal_api_key', 'local-gimbal-key');
INSERT INTO settings (name, value) VALUES ('CONFIG_settings_show_analytics_track_user_id', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_analytics_track_user_id', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_urban_airship_geo_push_enabled', '1');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Venues', '/venues', 0, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Settings', '/settings', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'My profile', '/my_profile', 0, 3, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (4, 'Sign out', '/logout', 0, 4, NULL);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 0, 1);
