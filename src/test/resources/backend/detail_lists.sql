-- Detail lists data for backend.LocalBackend: a venue with two events, an event with its dates,
-- people, sponsors, related items and parents, index items with children (events, venues, index
-- items, grouped index items), on top of event_db_schema.sql.
-- pid: demo
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version, gps_lat, gps_long, interstitial_interval_hours, interstitial_duration_secs, banner_ad_duration_secs)
    VALUES (1, 3, 45.5017, -73.5673, 24, 5, 8);

INSERT INTO settings (name, value) VALUES ('app_password', '');
INSERT INTO settings (name, value) VALUES ('CONFIG_venue_details_show_event_row_thumbnail', 'false');

INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (1, 'Explore', NULL, 1, 1, NULL);
INSERT INTO navigation_page (serial, title, url, is_header, sort_order, icon) VALUES (2, 'All venues', '/venues', 0, 2, NULL);

INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (1, 'Main Stage', 'Outdoor stage', '1 Quay Street', NULL, 45.5071, -73.5531, 0, 0, 1);
INSERT INTO venue (serial, name, subtitle, address, picture_url, gps_lat, gps_long, geo_id, venue_category_ref, sort_order)
    VALUES (2, 'Harbour Hall', 'Talks and workshops', '20 Harbour Road', NULL, 45.5080, -73.5552, 0, 0, 2);

-- Main Stage has two events; event 5 repeats event 1 at Harbour Hall (parent_ref: the first one)
INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, sort_order, parent_ref)
    VALUES (1, 'Opening concert', 'Brass and strings', NULL, 1, '2030-06-01 19:00:00', '2030-06-01 20:30:00', NULL, 1, NULL);
INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, sort_order, parent_ref)
    VALUES (2, 'Late show', 'Comedy', NULL, 1, '2030-06-02 22:00:00', '2030-06-02 23:00:00', NULL, 2, NULL);
INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, sort_order, parent_ref)
    VALUES (3, 'Poetry reading', NULL, NULL, 2, '2030-06-01 15:00:00', '2030-06-01 16:00:00', NULL, 3, NULL);
INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, sort_order, parent_ref)
    VALUES (4, 'Jazz workshop', NULL, NULL, 2, '2030-06-02 10:00:00', '2030-06-02 12:00:00', NULL, 4, NULL);
INSERT INTO event (serial, name, subtitle, picture_url, venue_ref, time_start, time_stop, time_display, sort_order, parent_ref)
    VALUES (5, 'Opening concert', 'Brass and strings', NULL, 2, '2030-06-03 19:00:00', '2030-06-03 20:30:00', NULL, 5, 1);

-- index items: genres, people, sponsors and the festival (details type 'festival')
INSERT INTO event_type (serial, name, subtitle, details_display_type, sort_order) VALUES (1, 'Music', 'All the concerts', NULL, 1);
INSERT INTO event_type (serial, name, subtitle, details_display_type, sort_order) VALUES (2, 'Ada Lovelace', 'Conductor', NULL, 2);
INSERT INTO event_type (serial, name, subtitle, details_display_type, sort_order) VALUES (3, 'Grace Hopper', 'Host', NULL, 3);
INSERT INTO event_type (serial, name, subtitle, details_display_type, sort_order) VALUES (4, 'Acme Brass', 'Instruments', NULL, 4);
INSERT INTO event_type (serial, name, subtitle, details_display_type, sort_order) VALUES (5, 'Globex Radio', 'Media partner', NULL, 5);
INSERT INTO event_type (serial, name, subtitle, details_display_type, sort_order) VALUES (6, 'Jazz', NULL, NULL, 6);
INSERT INTO event_type (serial, name, subtitle, details_display_type, sort_order) VALUES (7, 'Rock', NULL, NULL, 7);
INSERT INTO event_type (serial, name, subtitle, details_display_type, sort_order) VALUES (8, 'Harbour Festival', 'Ten days by the sea', 'festival', 8);
INSERT INTO event_type (serial, name, subtitle, details_display_type, sort_order) VALUES (9, 'Arts', NULL, NULL, 9);

-- Music's schedule
INSERT INTO event_event_type_links (event, event_type) VALUES (1, 1);
INSERT INTO event_event_type_links (event, event_type) VALUES (2, 1);

INSERT INTO participant_links (type, serial, link_type, link_serial, sort_order) VALUES ('event', 1, 'event_type', 3, 2);
INSERT INTO participant_links (type, serial, link_type, link_serial, sort_order) VALUES ('event', 1, 'event_type', 2, 1);
INSERT INTO sponsor_links (type, serial, link_type, link_serial, sort_order) VALUES ('event', 1, 'event_type', 4, 1);
INSERT INTO sponsor_links (type, serial, link_type, link_serial, sort_order) VALUES ('event', 1, 'event_type', 5, 2);
INSERT INTO related_links (type, serial, link_type, link_serial, sort_order) VALUES ('event', 1, 'event', 3, 1);
INSERT INTO related_links (type, serial, link_type, link_serial, sort_order) VALUES ('event', 1, 'venue', 2, 2);
INSERT INTO participant_links (type, serial, link_type, link_serial, sort_order) VALUES ('event', 2, 'event_type', 3, 1);

-- children: the festival's programme (grouped), Music's events, stages and genres
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 8, 'event_type', 1, 'Genres', 1);
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 8, 'event_type', 9, 'Genres', 2);
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 8, 'event_type', 2, 'Guests', 3);
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 8, 'event', 1, NULL, 4);
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 1, 'event', 1, NULL, 1);
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 1, 'event', 4, NULL, 2);
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 1, 'venue', 1, NULL, 3);
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 1, 'venue', 2, NULL, 4);
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 1, 'event_type', 6, NULL, 5);
INSERT INTO sub_links (type, serial, link_type, link_serial, group_name, sort_order) VALUES ('event_type', 1, 'event_type', 7, NULL, 6);

-- the details screens: a venue lists its events; an event its dates, people, sponsors, related
-- items and parents; an index item its schedule, parents and children; the festival its grouped
-- programme
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (1, 'venue', NULL, 'header', NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (2, 'venue', 'Events here', 'schedule', NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (3, 'event', NULL, 'header', NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (4, 'event', 'Dates', 'schedule', NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (5, 'event', 'Performers', 'participants', NULL, 3);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (6, 'event', 'Sponsors', 'sponsors', NULL, 4);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (7, 'event', 'See also', 'related', NULL, 5);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (8, 'event', 'Part of', 'parent_objs', NULL, 6);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (9, 'event_type', NULL, 'header', NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (10, 'event_type', 'Schedule', 'schedule', NULL, 2);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (11, 'event_type', 'Part of', 'parent_objs', NULL, 3);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (12, 'event_type', 'More events', 'subevents', NULL, 4);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (13, 'event_type', 'Stages', 'subvenues', NULL, 5);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (14, 'event_type', 'Genres', 'subindex_combined', NULL, 6);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (15, 'festival', NULL, 'header', NULL, 1);
INSERT INTO details_display (serial, details_display_type, title, style, options, sort_order) VALUES (16, 'festival', 'Programme', 'subindex_by_group', NULL, 2);
