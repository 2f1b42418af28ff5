-- Banner ads data for backend.LocalBackend: two banners on the venue list's page, one on the
-- venue categories' page, rotating every second (banner_ad_duration_secs), on top of
-- event_db_schema.sql. The pictures come from the backend's /banners/ (see CatalogApi).
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 1);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Places', '/venue_category', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'All venues', '/venues', 0, 3, NULL);

INSERT INTO venue_category (serial, name, picture_url, sort_order) VALUES (1, 'Stages', NULL, 1);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 1, 1);

INSERT INTO advertising_banners (serial, name, ad_type, picture_url, url_link, sort_order)
    VALUES (1, 'Festival Pass', 'banner', 'http://localhost:8080/banners/pass.png', 'http://localhost:8080/tickets', 1);
INSERT INTO advertising_banners (serial, name, ad_type, picture_url, url_link, sort_order)
    VALUES (2, 'Food Trucks', 'banner', 'http://localhost:8080/banners/food.png', 'http://localhost:8080/food', 2);
INSERT INTO advertising_banners (serial, name, ad_type, picture_url, url_link, sort_order)
    VALUES (3, 'Harbour Cruise', 'banner', 'http://localhost:8080/banners/cruise.png', 'http://localhost:8080/cruise', 3);

INSERT INTO advertising_links (serial_ref, page, sort_order) VALUES (2, 'venues', 1);
INSERT INTO advertising_links (serial_ref, page, sort_order) VALUES (1, 'venues', 2);
INSERT INTO advertising_links (serial_ref, page, sort_order) VALUES (3, 'venue_category', 1);
