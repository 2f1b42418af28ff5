-- Favourites and notes sync data for backend.LocalBackend (see backend.SyncApi): an event, venues
-- (one for vip permission holders only) and a category, the favourites list in the menu, and two
-- attendees. The backend keeps each attendee's favourites and notes between installs.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0
-- attendee: serial=1; user=ada; pass=analytical; email=ada@example.org; first_name=Ada; last_name=Lovelace; permissions=vip
-- attendee: serial=2; user=grace; pass=cobol1959; email=grace@example.org; first_name=Grace; last_name=Hopper; permissions=attendee_list

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'All venues', '/venues', 0, 2, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (3, 'My favourites', '/favorite', 0, 3, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (4, 'My profile', '/my_profile', 0, 4, NULL);

INSERT INTO venue_category (serial, name, picture_url, sort_order) VALUES (1, 'Stages', NULL, 1);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order, access_restriction, access_effect)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 1, 1, NULL, NULL);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order, access_restriction, access_effect)
    VALUES (2, 'Harbour Hall', 'Indoor hall', '7 Quay Street', NULL, 45.5072, -73.5533, 0, 1, 2, NULL, NULL);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order, access_restriction, access_effect)
    VALUES (3, 'VIP Lounge', 'Guests only', '9 Quay Street', NULL, 45.5074, -73.5536, 0, 1, 3, '["vip"]', 'hide');

INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, is_whatson, sort_order, access_restriction, access_effect)
    VALUES (1, 'Opening Concert', 'The festival starts', NULL, 1, '2030-06-01 20:00:00', '2030-06-01 22:00:00', NULL, 1, 1, NULL, NULL);
INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, is_whatson, sort_order, access_restriction, access_effect)
    VALUES (2, 'Guest Dinner', 'For the festival guests', NULL, 3, '2030-06-01 18:00:00', '2030-06-01 19:30:00', NULL, 0, 2, '["vip"]', 'hide');

INSERT INTO event_type (serial, name, subtitle, picture_url, venue_ref, details_display_type, sort_order)
    VALUES (1, 'Concerts', NULL, NULL, NULL, NULL, 1);
INSERT INTO event_event_type_links (event, event_type) VALUES (1, 1);
