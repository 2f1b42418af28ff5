-- An event of the multi-event catalogue in multievent.sql, for backend.LocalBackend.
-- pid: techsummit
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long) VALUES (1, 2, 52.5200, 13.4050);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Tech Summit', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Summit halls', '/venues', 0, 2, NULL);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Hall A', 'Keynotes', '1 Spree Street', NULL, 52.5201, 13.4051, 0, 0, 1);
