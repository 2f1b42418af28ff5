-- Data for backend.LocalBackend: the staging backend (LoaderStepsTest), on the port of the
-- debug_api_root resource (8081): the event as it will be, before it goes live.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 7, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore (staging)', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'New stages', '/venues', 0, 2, NULL);
