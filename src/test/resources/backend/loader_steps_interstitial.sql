-- Data for backend.LocalBackend: a start-up interstitial picture (LoaderStepsTest). The remote
-- picture is not served (404), so the app shows the local drawable named by interstitial_picture_local.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs,
                  interstitial_picture_url, interstitial_picture_link, interstitial_picture_local, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 2,
            'http://localhost:8080/pictures/sponsor.png', 'https://sponsor.example/festival', 'app_icon', 8);

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Venues', '/venues', 0, 2, NULL);
