-- Data for backend.LocalBackend: loader_steps.sql (version 3) and two later versions as changelists
-- (LoaderStepsTest). A client at version 3 or 4 gets a changelist; a client without a DB gets the
-- file at version 5.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Venues', '/venues', 0, 2, NULL);

-- changelist: 4
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'Food; drinks', '/venues', 0, 3, NULL);

-- changelist: 5
UPDATE navigation_page SET title = 'All venues' WHERE serial = 2;
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (4, 'Map', '/map', 0, 4, NULL);
