-- Schema of the event (schedule) DB, <pid>.sqlite: the tables and columns the app reads from it.
-- The app creates the table Allowed itself (DatabaseAccessRestrictionUpdater).
-- Columns that share a name across two joined tables are left out of one of them on purpose,
-- because the app's SQL names them unqualified (noted per table).

-- Database (db_version, the DB check and isDbValid); INFO (the other columns)
CREATE TABLE info (serial INTEGER PRIMARY KEY, db_version INTEGER, gps_lat REAL, gps_long REAL, google_analytics_application_code TEXT, google_analytics_mobile_application_code TEXT, interstitial_interval_hours INTEGER, interstitial_duration_secs INTEGER, interstitial_picture_url TEXT, interstitial_picture_link TEXT, interstitial_picture_video TEXT, interstitial_picture_local TEXT, banner_ad_duration_secs INTEGER);

-- com.selbero.azimov.Settings: the guide's settings
CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT);

-- NavigationItem (the main menu rows of DualPanelActivity); url is a route like /venues
CREATE TABLE navigation_page (serial INTEGER PRIMARY KEY, title TEXT, url TEXT, is_header INTEGER DEFAULT 0, sort_order INTEGER, icon TEXT);

-- Intro.getIntrosForPage: the start-up pages; page is an Intro.IntroPage name in lower case
CREATE TABLE intro (serial INTEGER PRIMARY KEY, page TEXT, type TEXT, name TEXT, description TEXT, picture_url TEXT, action_text TEXT, action_skip_text TEXT, mandatory INTEGER, sort_order INTEGER);

-- Theme: type is color/dimen/font_spec/font/image/size/string/flag; os android/all; requirement pre-main
CREATE TABLE theme (name TEXT, type TEXT, value TEXT, resolution TEXT, os TEXT, requirement TEXT);

-- MapRegion (is_deep_map and deep_map_centre_id: the deep map columns)
CREATE TABLE map_region (serial INTEGER PRIMARY KEY, name TEXT, subtitle TEXT, tiles_url TEXT, gps_lat REAL, gps_long REAL, zoom_level INTEGER, min_zoom INTEGER, max_zoom INTEGER, show_main_map INTEGER, sort_order INTEGER, ocean_map INTEGER, is_deep_map INTEGER, deep_map_centre_id TEXT);

-- MapRegion: no serial column (joined with map_region ON ... = serial)
CREATE TABLE venue_map_region_links (venue INTEGER, map_region INTEGER);

-- MapRegion.setMapRegionFromDeepMapLevel: level lives here only
CREATE TABLE polygons (geo_id INTEGER, level INTEGER);

-- MapRegion.setMapRegionFromDeepMapLevel, DeepMapSettings: legacy_id lives here only
CREATE TABLE geo_mapping (geo_id INTEGER, legacy_id TEXT);

-- ActionLink: no name column (name comes from action_sections)
CREATE TABLE action_links (serial INTEGER PRIMARY KEY, title TEXT, picture_url_android TEXT, picture_size TEXT, action_type TEXT, action_value TEXT, action_sections_ref INTEGER, parent_ref INTEGER, navigation_page_ref INTEGER, platform TEXT, tablet INTEGER, landscape INTEGER, sort_order INTEGER, access_restriction TEXT);

-- ActionLink.getSectionsCursor
CREATE TABLE action_sections (serial INTEGER PRIMARY KEY, name TEXT, sort_order INTEGER);

-- DetailsDisplay: the detail sections per details display type (style, data extension key, options JSON)
CREATE TABLE details_display (serial INTEGER PRIMARY KEY, details_display_type TEXT, title TEXT, style TEXT, data_extension_key TEXT, options TEXT, access_restriction TEXT, sort_order INTEGER);

-- Event, EventsQueryBuilder, DatabaseAccessRestrictionUpdater
-- (parent_ref: the first occurrence of an activity held several times; Event.selfAndSiblingsCursorLoader)
CREATE TABLE event (serial INTEGER PRIMARY KEY, name TEXT, subtitle TEXT, picture_url TEXT, venue_ref INTEGER, time_start TEXT, time_stop TEXT, time_display TEXT, hashtag TEXT, is_whatson INTEGER, sort_order INTEGER, access_restriction TEXT, access_effect TEXT, parent_ref INTEGER);

-- Venue, VenueAdapter
CREATE TABLE venue (serial INTEGER PRIMARY KEY, name TEXT, subtitle TEXT, address TEXT, picture_url TEXT, gps_lat REAL, gps_long REAL, geo_id INTEGER, venue_category_ref INTEGER, sort_order INTEGER, access_restriction TEXT, access_effect TEXT);

-- VenueCategory (the venue row thumbnail's fallback picture)
CREATE TABLE venue_category (serial INTEGER PRIMARY KEY, name TEXT, picture_url TEXT, sort_order INTEGER);

-- Index
CREATE TABLE event_type (serial INTEGER PRIMARY KEY, name TEXT, subtitle TEXT, picture_url TEXT, venue_ref INTEGER, details_display_type TEXT, sort_order INTEGER);

-- CategoriesSection: the index entries (event types) of each event; ScheduleSection: the events of an index entry
CREATE TABLE event_event_type_links (event INTEGER, event_type INTEGER);

-- AdController, Ad, AdOld
CREATE TABLE advertising_banners (serial INTEGER PRIMARY KEY, name TEXT, ad_type TEXT, picture_url TEXT, url_link TEXT, sort_order INTEGER);

-- AdController: no serial or ad_type column (joined with advertising_banners ON serial = serial_ref)
CREATE TABLE advertising_links (serial_ref INTEGER, page TEXT, sort_order INTEGER);

-- BeaconDao
CREATE TABLE beacon_device (serial INTEGER PRIMARY KEY, major TEXT);

-- BeaconDao: trigger times are UTC strings, linger_seconds and trigger_frequency in seconds
CREATE TABLE beacon_action (serial INTEGER PRIMARY KEY, message TEXT, deep_link_url TEXT, trigger_time_start TEXT, trigger_time_stop TEXT, on_departure INTEGER, on_arrival INTEGER, linger_seconds INTEGER, img_icon TEXT, fallback_deep_link_url TEXT, fallback_message TEXT, background_mode INTEGER, in_range INTEGER, track_footfall INTEGER, trigger_frequency INTEGER);

-- BeaconDao
CREATE TABLE beacon_device_beacon_action_links (beacon_action INTEGER, beacon_device INTEGER);

-- TagsControllerImpl, the /tags_selection screen: the tags, and the tags of each item (serial_ref:
-- the item's serial; active 0: a tag the item had)
CREATE TABLE tag (serial INTEGER PRIMARY KEY, name TEXT, sort_order INTEGER);
CREATE TABLE tag_links (tag INTEGER, serial_ref INTEGER, active INTEGER DEFAULT 1);

-- ParticipantsSection, SponsorSection, RelatedSection: an item (type, serial) linked to another
-- (link_type, link_serial); types as DataObjectUtil.getObject takes them (event, event_type, venue...)
CREATE TABLE participant_links (type TEXT, serial INTEGER, link_type TEXT, link_serial INTEGER, sort_order INTEGER);
CREATE TABLE sponsor_links (type TEXT, serial INTEGER, link_type TEXT, link_serial INTEGER, sort_order INTEGER);
CREATE TABLE related_links (type TEXT, serial INTEGER, link_type TEXT, link_serial INTEGER, sort_order INTEGER);

-- SubEventSection, SubVenuesSection, SubIndexSection, SubIndexByGroupSection (group_name): the
-- children of an item; ParentObjSection reads them the other way round
CREATE TABLE sub_links (type TEXT, serial INTEGER, link_type TEXT, link_serial INTEGER, group_name TEXT, sort_order INTEGER);

-- DataExtensionSection: the extra fields of an item (table_name is its type, e.g. event), shown
-- by the details rows whose data extension key is their key or grouping
CREATE TABLE data_extension (serial INTEGER PRIMARY KEY, table_name TEXT, serial_ref INTEGER, key TEXT, title TEXT, subtitle TEXT, value TEXT, link TEXT, picture_url TEXT, grouping TEXT, sort_order INTEGER);

-- FeedbackDataExtensionSection: the questions of each feedback set (type text or choice; options
-- comma-separated)
CREATE TABLE feedback_question (serial INTEGER PRIMARY KEY, feedback_set INTEGER, question TEXT, type TEXT, options TEXT, mandatory INTEGER, sort_order INTEGER);

-- ===== ATTENDEES DB =====
-- Not part of the event DB file: these tables live in the attendee DB that AttendeeApi.attachDB()
-- attaches to the event DB connection as 'attendees'; DataObjectUtil reads them as attendees.<table>.

-- DataObjectUtil (random attendee), Attendee
CREATE TABLE attendee (serial INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, active INTEGER);

-- DataObjectUtil (permission filter)
CREATE TABLE attendee_permission_links (attendee INTEGER, permission INTEGER);

-- DataObjectUtil (permission filter)
CREATE TABLE permission (serial INTEGER PRIMARY KEY, permission TEXT);
