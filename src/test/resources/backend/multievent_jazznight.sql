-- An event of the multi-event catalogue in multievent.sql, for backend.LocalBackend.
-- pid: jazznight
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long) VALUES (1, 4, 45.5017, -73.5673);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Jazz Night', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Jazz stages', '/venues', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'Leave event', '/logout', 0, 3, NULL);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Blue Room', 'Late sets', '12 Jazz Lane', NULL, 45.5019, -73.5675, 0, 0, 1);
