-- Data for backend.LocalBackend: the interstitial route (RoutingTest). Its picture ad_picture is a
-- theme image, fetched before the main screen from the backend's /banners/ (see CatalogApi). The
-- menu row's interstitial goes on to the venues.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, google_analytics_mobile_application_code, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 'UA-0000-1', 24, 5, 8);

INSERT INTO theme (name, type, value, resolution, os, requirement)
    VALUES ('ad_picture', 'image', 'http://localhost:8080/banners/ad_picture.png', NULL, 'all', 'pre-main');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon)
    VALUES (1, 'Sponsor', '/interstitial?image=ad_picture&duration=10&url=/venues', 0, 1, NULL);

INSERT INTO venue_category (serial, name, picture_url, sort_order) VALUES (1, 'Stages', NULL, 1);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order, access_restriction, access_effect)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 1, 1, NULL, NULL);
