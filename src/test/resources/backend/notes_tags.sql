-- Notes, reminders, tags and favourites data for backend.LocalBackend, on top of event_db_schema.sql:
-- a workshop held twice (event 2 names event 1 in parent_ref), a venue, tags, and the details
-- sections of an event (notes, reminder, tags).
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0
-- attendee: serial=5; user=ada; pass=analytical; email=ada@example.org; first_name=Ada; last_name=Lovelace; profile_visible=1

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Me', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'My favourites', '/favorite', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'Robot workshop', '/details?type=event&serial=1', 0, 3, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (4, 'Ada Lovelace', '/details?type=attendee&serial=5', 0, 4, NULL);

INSERT INTO venue (serial, name, subtitle, address, sort_order) VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', 1);

INSERT INTO event (serial, name, subtitle, venue_ref, time_start, time_stop, is_whatson, sort_order, parent_ref)
    VALUES (1, 'Robot workshop', 'Build a robot', 1, '2030-06-04 09:00:00', '2030-06-04 10:00:00', 1, 1, NULL);
INSERT INTO event (serial, name, subtitle, venue_ref, time_start, time_stop, is_whatson, sort_order, parent_ref)
    VALUES (2, 'Robot workshop', 'Build a robot', 1, '2030-06-05 14:00:00', '2030-06-05 15:00:00', 1, 2, 1);
INSERT INTO event (serial, name, subtitle, venue_ref, time_start, time_stop, is_whatson, sort_order, parent_ref)
    VALUES (3, 'Closing talk', NULL, 1, '2030-06-06 17:00:00', '2030-06-06 18:00:00', 1, 3, NULL);

INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (1, 'event', 'Notes', 'notes', NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (2, 'event', 'Reminder', 'add_reminder', NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (3, 'event', 'Tags', 'tags', NULL, 3);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (4, 'attendee', 'Tags', 'tags', NULL, 1);

-- the workshop has the tag AI, and had Robotics
INSERT INTO tag (serial, name, sort_order) VALUES (1, 'AI', 1);
INSERT INTO tag (serial, name, sort_order) VALUES (2, 'Robotics', 2);
INSERT INTO tag (serial, name, sort_order) VALUES (3, 'Design', 3);
INSERT INTO tag_links (tag, serial_ref, active) VALUES (1, 1, 1);
INSERT INTO tag_links (tag, serial_ref, active) VALUES (2, 1, 0);
-- the attendee Ada (5) has Design
INSERT INTO tag_links (tag, serial_ref, active) VALUES (3, 5, 1);
