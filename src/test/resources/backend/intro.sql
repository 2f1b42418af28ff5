-- Intro data for backend.LocalBackend on top of event_db_schema.sql: two start-up intro pages,
-- a mandatory plain welcome and a beacon opt-in that can be skipped.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Venues', '/venues', 0, 1, NULL);

INSERT INTO intro (serial, page, type, name, description, picture_url, action_text, action_skip_text, mandatory, sort_order)
    VALUES (1, 'startup', 'plain', 'Welcome to the Festival', 'Your guide to the Old Port', NULL, 'Get started', NULL, 1, 1);
INSERT INTO intro (serial, page, type, name, description, picture_url, action_text, action_skip_text, mandatory, sort_order)
    VALUES (2, 'startup', 'ibeacon', 'Find your way', 'Beacons tell you what is near', NULL, 'Turn on beacons', 'Not now', 0, 2);
