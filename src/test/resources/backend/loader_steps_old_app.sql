-- Data for backend.LocalBackend: the backend no longer serves app version code 1 (LoaderStepsTest).
-- pid: demo
-- min_version_code: 2
-- latest_version_code: 2

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
