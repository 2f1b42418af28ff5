-- Attendee accounts for backend.LocalBackend (see backend.AccountApi for the "-- attendee:" lines):
-- a small event whose guide asks for the login at start, with two attendees.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0
-- attendee: serial=1; user=ada; pass=analytical; email=ada@example.org; first_name=Ada; last_name=Lovelace; qr_code=AZ-0001; roles=speaker; permissions=attendee_list,direct_message; ua_tags=speakers; share_my_schedule=1; profile_visible=1
-- attendee: serial=2; user=grace; pass=cobol1959; email=grace@example.org; first_name=Grace; last_name=Hopper; qr_code=AZ-0002; roles=attendee; permissions=attendee_list; profile_visible=0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');
INSERT INTO settings (name, value) VALUES ('CONFIG_login_on_app_start', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_enable_login_scanner', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_password_recovery_enabled', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_favorite_sync_forgot_password', 'http://localhost:8080/v1/live/forgot-password/?pid={:pid:}');
INSERT INTO settings (name, value) VALUES ('CONFIG_support_email_enabled', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_support_email', 'help@example.org');
INSERT INTO settings (name, value) VALUES ('CONFIG_passwordless_login_enabled', '1');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Account', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'My profile', '/my_profile', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'Sign out', '/logout', 0, 3, NULL);
