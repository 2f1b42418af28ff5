-- Venues data for backend.LocalBackend: venue categories, venues with access restrictions, and a
-- page of action links, on top of event_db_schema.sql.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Places', '/venue_category', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'All venues', '/venues', 0, 3, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (4, 'Useful links', '/action_links', 0, 4, NULL);

INSERT INTO venue_category (serial, name, picture_url, sort_order) VALUES (1, 'Stages', NULL, 1);
INSERT INTO venue_category (serial, name, picture_url, sort_order) VALUES (2, 'Food and drinks', NULL, 2);

-- access_effect 'disable': shown, but only its alert opens; any other effect hides the venue.
-- Nobody has the vip or crew permissions until login brings them.
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order, access_restriction, access_effect)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 1, 1, NULL, NULL);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order, access_restriction, access_effect)
    VALUES (2, 'VIP Terrace', 'Guests of the festival', '3 Quay Street', NULL, 45.5073, -73.5535, 0, 1, 2, '["vip"]', 'disable');
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order, access_restriction, access_effect)
    VALUES (3, 'Crew Room', 'Staff only', '5 Quay Street', NULL, 45.5075, -73.5537, 0, 1, 3, '["crew"]', 'hide');
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order, access_restriction, access_effect)
    VALUES (4, 'Food Court', 'Street food', '20 Harbour Road', NULL, 45.5080, -73.5552, 0, 2, 4, NULL, NULL);

-- The action links of the page 'Useful links' (navigation_page 4). Top links have parent_ref 0;
-- the children of the sub-group link 12 have no section.
INSERT INTO action_sections (serial, name, sort_order) VALUES (1, 'Festival', 1);
INSERT INTO action_sections (serial, name, sort_order) VALUES (2, 'Contact', 2);

INSERT INTO action_links (serial, title, picture_url_android, picture_size, action_type, action_value, action_sections_ref, parent_ref, navigation_page_ref, platform, tablet, landscape, sort_order, access_restriction)
    VALUES (11, 'Festival website', NULL, NULL, 'website', 'http://localhost:8080/festival', 1, 0, 4, 'all', NULL, NULL, 1, NULL);
INSERT INTO action_links (serial, title, picture_url_android, picture_size, action_type, action_value, action_sections_ref, parent_ref, navigation_page_ref, platform, tablet, landscape, sort_order, access_restriction)
    VALUES (12, 'More about the festival', NULL, NULL, 'subgroup', NULL, 1, 0, 4, 'android', NULL, NULL, 2, NULL);
INSERT INTO action_links (serial, title, picture_url_android, picture_size, action_type, action_value, action_sections_ref, parent_ref, navigation_page_ref, platform, tablet, landscape, sort_order, access_restriction)
    VALUES (13, 'Only on iPhone', NULL, NULL, 'website', 'http://localhost:8080/ios', 1, 0, 4, 'ios', NULL, NULL, 3, NULL);
INSERT INTO action_links (serial, title, picture_url_android, picture_size, action_type, action_value, action_sections_ref, parent_ref, navigation_page_ref, platform, tablet, landscape, sort_order, access_restriction)
    VALUES (21, 'Email the team', NULL, NULL, 'email', 'team@festival.example', 2, 0, 4, NULL, NULL, NULL, 1, NULL);
INSERT INTO action_links (serial, title, picture_url_android, picture_size, action_type, action_value, action_sections_ref, parent_ref, navigation_page_ref, platform, tablet, landscape, sort_order, access_restriction)
    VALUES (22, 'Crew schedule', NULL, NULL, 'website', 'http://localhost:8080/crew', 2, 0, 4, NULL, NULL, NULL, 2, '["crew"]');
-- the push inbox and the feedback forms
INSERT INTO action_links (serial, title, picture_url_android, picture_size, action_type, action_value, action_sections_ref, parent_ref, navigation_page_ref, platform, tablet, landscape, sort_order, access_restriction)
    VALUES (23, 'Our messages', NULL, NULL, 'uainbox', NULL, 2, 0, 4, NULL, NULL, NULL, 3, NULL);
INSERT INTO action_links (serial, title, picture_url_android, picture_size, action_type, action_value, action_sections_ref, parent_ref, navigation_page_ref, platform, tablet, landscape, sort_order, access_restriction)
    VALUES (24, 'Give feedback', NULL, NULL, 'send_feedback', NULL, 2, 0, 4, NULL, NULL, NULL, 4, NULL);
INSERT INTO action_links (serial, title, picture_url_android, picture_size, action_type, action_value, action_sections_ref, parent_ref, navigation_page_ref, platform, tablet, landscape, sort_order, access_restriction)
    VALUES (31, 'Festival history', NULL, NULL, 'website', 'http://localhost:8080/history', NULL, 12, 4, NULL, NULL, NULL, 1, NULL);
INSERT INTO action_links (serial, title, picture_url_android, picture_size, action_type, action_value, action_sections_ref, parent_ref, navigation_page_ref, platform, tablet, landscape, sort_order, access_restriction)
    VALUES (32, 'Program (PDF)', NULL, NULL, 'pdf', 'http://localhost:8080/program.pdf', NULL, 12, 4, NULL, NULL, NULL, 2, NULL);
