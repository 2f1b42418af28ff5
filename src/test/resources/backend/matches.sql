-- Matches data for backend.LocalBackend (see backend.MatchesApi): attendees with overlapping tags
-- (their tag_links; attendee serials are kept apart from event serials), two tagged events, the
-- first running on 4 June 2030 09:00-10:00 UTC, and a menu with the matches and the profile.
-- Ada, Grace and Alan share tags; the others have none: Kay has not linked his badge (AZ-104),
-- Barbara is hidden from the attendee list, Niklaus may not see it, and Edsger has just no tags.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0
-- attendee: serial=101; user=ada; pass=analytical; first_name=Ada; last_name=Lovelace; qr_code=AZ-101; permissions=attendee_list
-- attendee: serial=102; user=grace; pass=cobol1959; first_name=Grace; last_name=Hopper; qr_code=AZ-102; permissions=attendee_list
-- attendee: serial=103; user=alan; pass=enigma1936; first_name=Alan; last_name=Turing; qr_code=AZ-103; permissions=attendee_list
-- attendee: serial=104; user=kay; pass=smalltalk; first_name=Alan; last_name=Kay; permissions=attendee_list; badge_code=AZ-104
-- attendee: serial=105; user=edsger; pass=nogoto68; first_name=Edsger; last_name=Dijkstra; qr_code=AZ-105; permissions=attendee_list
-- attendee: serial=106; user=barbara; pass=clu1974; first_name=Barbara; last_name=Liskov; qr_code=AZ-106; permissions=attendee_list; profile_visible=0
-- attendee: serial=107; user=niklaus; pass=pascal70; first_name=Niklaus; last_name=Wirth; qr_code=AZ-107; permissions=

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');
INSERT INTO settings (name, value) VALUES ('CONFIG_matches_on_now_enabled', '1');
INSERT INTO settings (name, value) VALUES ('CONFIG_badge_activation', '1');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Networking', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'My matches', '/matches?details_display_types=attendee,event', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'My profile', '/my_profile', 0, 3, NULL);

INSERT INTO venue (serial, name, subtitle, address, sort_order) VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', 1);

INSERT INTO event (serial, name, subtitle, venue_ref, time_start, time_stop, is_whatson, sort_order, parent_ref)
    VALUES (1, 'AI keynote', 'Machines that learn', 1, '2030-06-04 09:00:00', '2030-06-04 10:00:00', 1, 1, NULL);
INSERT INTO event (serial, name, subtitle, venue_ref, time_start, time_stop, is_whatson, sort_order, parent_ref)
    VALUES (2, 'Robot lab', 'Build a robot', 1, '2030-06-05 14:00:00', '2030-06-05 15:00:00', 1, 2, NULL);

INSERT INTO tag (serial, name, sort_order) VALUES (1, 'AI', 1);
INSERT INTO tag (serial, name, sort_order) VALUES (2, 'Robotics', 2);
INSERT INTO tag (serial, name, sort_order) VALUES (3, 'Design', 3);
-- Ada: AI, Robotics; Grace: AI; Alan: AI, Robotics, Design
INSERT INTO tag_links (tag, serial_ref, active) VALUES (1, 101, 1);
INSERT INTO tag_links (tag, serial_ref, active) VALUES (2, 101, 1);
INSERT INTO tag_links (tag, serial_ref, active) VALUES (1, 102, 1);
INSERT INTO tag_links (tag, serial_ref, active) VALUES (1, 103, 1);
INSERT INTO tag_links (tag, serial_ref, active) VALUES (2, 103, 1);
INSERT INTO tag_links (tag, serial_ref, active) VALUES (3, 103, 1);
-- the keynote is about AI, the lab about robotics
INSERT INTO tag_links (tag, serial_ref, active) VALUES (1, 1, 1);
INSERT INTO tag_links (tag, serial_ref, active) VALUES (2, 2, 1);
