-- Live session data for backend.LocalBackend: an event with a hashtag whose details show its live
-- stream, radar, polls and tweets (see backend.SessionLive for the "-- live_...:" and "-- tweet:"
-- lines, backend.AccountApi for "-- attendee:"), on top of event_db_schema.sql.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0
-- attendee: serial=1; user=ada; pass=analytical; email=ada@example.org; first_name=Ada; last_name=Lovelace; profile_visible=1
-- attendee: serial=2; user=grace; pass=cobol1959; email=grace@example.org; first_name=Grace; last_name=Hopper; profile_visible=1
-- attendee: serial=3; user=alan; pass=enigma; email=alan@example.org; first_name=Alan; last_name=Turing; profile_visible=1
-- live_radar: session=event_1; attendees=2,3
-- live_message: session=event_1; author=Grace Hopper; attendee=2; message=Slides are on the screen now
-- live_message: session=event_1; author=Alan Turing; attendee=3; message=Will the talk be recorded?
-- live_message: session=event_2; author=Alan Turing; attendee=3; message=Wrong room
-- live_poll: id=1; session=event_1; question=Which demo next?; options=Robots,Rockets; results=2,1
-- live_poll: id=2; session=event_1; question=Coffee or tea?; options=Coffee,Tea; results=0,4
-- live_poll: id=3; session=event_2; question=Lunch spot?; options=Quay,Hall; results=0,0
-- tweet: hashtag=azkeynote; user=grace; name=Grace Hopper; text=Full room for the #azkeynote
-- tweet: hashtag=azkeynote; user=alan; name=Alan Turing; text=Robots first please #azkeynote
-- tweet: hashtag=azlunch; user=ada; name=Ada Lovelace; text=Queue at the #azlunch stand

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');
INSERT INTO settings (name, value) VALUES ('CONFIG_login_on_app_start', '1');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'Venues', '/venues', 0, 2, NULL);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Harbour Hall', 'Talks and workshops', '20 Harbour Road', NULL, 45.5080, -73.5552, 0, 0, 1);

INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, hashtag, sort_order)
    VALUES (1, 'Opening keynote', 'Machines that think', NULL, 1, '2030-06-01 09:00:00', '2030-06-01 10:00:00', NULL, 'azkeynote', 1);
INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, hashtag, sort_order)
    VALUES (2, 'Lunch talks', NULL, NULL, 1, '2030-06-01 12:00:00', '2030-06-01 13:00:00', NULL, NULL, 2);

-- the details of an event: its header, then the live sections
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (1, 'event', NULL, 'header', NULL, NULL, NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (2, 'event', 'Live stream', 'session_live_stream', NULL, NULL, NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (3, 'event', 'Who is here', 'session_live_radar', NULL, NULL, NULL, 3);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (4, 'event', 'Polls', 'session_live_polls', NULL, NULL, NULL, 4);
INSERT INTO details_display (serial, details_display_type, title, style, data_extension_key, options, access_restriction, sort_order)
    VALUES (5, 'event', 'Tweets', 'session_live_twitter', NULL, NULL, NULL, 5);
