-- Extra details sections for backend.LocalBackend (ExtraSectionsTest): an event whose details show
-- its tickets, an app to launch, extra fields and two feedback forms; an attendee whose details
-- show schedule sharing, her shared schedule, the favourites in common and her fields from the web
-- (see backend.DetailsExtras for "-- schedule:", "-- friend_share:" and "-- attendee_data:",
-- backend.AccountApi for "-- attendee:"), on top of event_db_schema.sql.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0
-- attendee: serial=1; user=ada; pass=analytical; email=ada@example.org; first_name=Ada; last_name=Lovelace; share_my_schedule=1; profile_visible=1
-- attendee: serial=2; user=grace; pass=cobol1959; email=grace@example.org; first_name=Grace; last_name=Hopper; share_my_schedule=1; profile_visible=1
-- attendee: serial=3; user=alan; pass=enigma; email=alan@example.org; first_name=Alan; last_name=Turing; share_my_schedule=0; profile_visible=1
-- schedule: attendee=2; events=1,2,3
-- schedule: attendee=3; events=1
-- friend_share: attendee=2; with=1
-- friend_share: attendee=3; with=1
-- attendee_data: attendee=2; key=company; grouping=profile; title=Company; value=US Navy
-- attendee_data: attendee=2; key=topics; grouping=profile; title=Topics; value=Compilers, COBOL
-- attendee_data: attendee=3; key=company; grouping=profile; title=Company; value=Bletchley Park

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');
INSERT INTO settings (name, value) VALUES ('CONFIG_login_on_app_start', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_attendee_data_extension_from_web', '1');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Venues', '/venues', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'Your feedback', '/feedback', 0, 3, NULL);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Harbour Hall', 'Talks and workshops', '20 Harbour Road', NULL, 45.5080, -73.5552, 0, 0, 1);

INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, hashtag, sort_order)
    VALUES (1, 'Opening keynote', 'Machines that think', NULL, 1, '2030-06-01 09:00:00', '2030-06-01 10:00:00', NULL, NULL, 1);
INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, hashtag, sort_order)
    VALUES (2, 'Compiler clinic', NULL, NULL, 1, '2030-06-01 11:00:00', '2030-06-01 12:00:00', NULL, NULL, 2);
INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, hashtag, sort_order)
    VALUES (3, 'Closing panel', NULL, NULL, 1, '2030-06-01 17:00:00', '2030-06-01 18:00:00', NULL, NULL, 3);

-- the keynote's extra fields (key "extras"); another event's field is not shown on it
INSERT INTO data_extension (serial, table_name, serial_ref, key, title, subtitle, value, link, picture_url, grouping, sort_order)
    VALUES (1, 'event', 1, 'language', 'Language', NULL, 'English', NULL, NULL, 'extras', 1);
INSERT INTO data_extension (serial, table_name, serial_ref, key, title, subtitle, value, link, picture_url, grouping, sort_order)
    VALUES (2, 'event', 1, 'slides', 'Slides', NULL, 'Download the slides', 'https://slides.example.org/keynote', NULL, 'extras', 2);
INSERT INTO data_extension (serial, table_name, serial_ref, key, title, subtitle, value, link, picture_url, grouping, sort_order)
    VALUES (3, 'event', 2, 'language', 'Language', NULL, 'French', NULL, NULL, 'extras', 1);

-- two feedback forms; a * marks a mandatory question
INSERT INTO feedback_question (serial, feedback_set, question, type, options, mandatory, sort_order)
    VALUES (1, 1, 'How was the talk?', 'choice', 'Great,Good,Poor', 1, 1);
INSERT INTO feedback_question (serial, feedback_set, question, type, options, mandatory, sort_order)
    VALUES (2, 1, 'Any comments?', 'text', NULL, 0, 2);
INSERT INTO feedback_question (serial, feedback_set, question, type, options, mandatory, sort_order)
    VALUES (3, 2, 'What should we improve?', 'text', NULL, 1, 1);

INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (1, 'event', NULL, 'header', NULL, NULL, NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (2, 'event', 'Tickets', 'action_tickets', NULL, '{"link": "https://tickets.example.org/buy?event={:serial:}"}', NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (3, 'event', 'Watch', 'action_launch_external', NULL, '{"package": "org.example.player", "link": "https://player.example.org/live", "text": "Watch live"}', NULL, 3);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (4, 'event', 'Good to know', 'data_extension', 'extras', NULL, NULL, 4);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (5, 'event', 'Rate the talk', 'feedback', NULL, '{"feedback_set": 1}', NULL, 5);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (6, 'event', 'Help us improve', 'feedback', NULL, '{"feedback_set": 2}', NULL, 6);

INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (7, 'attendee', NULL, 'header', NULL, NULL, NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (8, 'attendee', 'Profile', 'data_extension', 'profile', NULL, NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (9, 'attendee', 'Schedule', 'friend_schedule', NULL, NULL, NULL, 3);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (10, 'attendee', 'In common', 'friend_common_favorites', NULL, NULL, NULL, 4);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (11, 'attendee', 'My schedule', 'share_my_schedule', NULL, NULL, NULL, 5);
