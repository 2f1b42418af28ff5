-- The attendee DB for backend.LocalBackend (see backend.AttendeeDbApi: it is built from the
-- "-- attendee:" lines, see backend.AccountApi), on top of event_db_schema.sql: two attendees and
-- an attendee page with its header.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0
-- attendee: serial=1; user=ada; pass=analytical; email=ada@example.org; first_name=Ada; last_name=Lovelace; permissions=attendee_list
-- attendee: serial=2; user=grace; pass=cobol1959; email=grace@example.org; first_name=Grace; last_name=Hopper; permissions=attendee_list

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Venues', '/venues', 0, 2, NULL);

INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (1, 'attendee', NULL, 'header', NULL, NULL, NULL, 1);
