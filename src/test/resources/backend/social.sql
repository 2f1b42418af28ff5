-- Private social network and direct message data for backend.LocalBackend (see backend.SocialApi):
-- two attendees, and a menu with the stream, the messages and the profile (for the login). The
-- backend keeps the stream and the direct messages between installs.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0
-- attendee: serial=1; user=ada; pass=analytical; email=ada@example.org; first_name=Ada; last_name=Lovelace; permissions=direct_message
-- attendee: serial=2; user=grace; pass=cobol1959; email=grace@example.org; first_name=Grace; last_name=Hopper; permissions=direct_message

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Community', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Social stream', '/psn', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'My messages', '/messages', 0, 3, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (4, 'My profile', '/my_profile', 0, 4, NULL);
