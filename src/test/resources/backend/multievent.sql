-- Multi-event data for backend.LocalBackend: the event catalogue of a multi-event guide (see
-- CatalogApi), two events in two categories, each event DB built from a data file of its own; the
-- first needs a login (see AccountApi for the "-- attendee:" line).
-- min_version_code: 1
-- latest_version_code: 0
-- catalogue_category: 1 | Conferences
-- catalogue_category: 2 | Concerts
-- catalogue_event: techsummit | 1 | Tech Summit | Berlin | Germany | multievent_techsummit.sql | login
-- attendee: serial=1; user=ada; pass=analytical; email=ada@example.org; first_name=Ada; last_name=Lovelace
-- catalogue_event: jazznight | 2 | Jazz Night | Montreal | Canada | multievent_jazznight.sql

INSERT INTO info (serial, db_version) VALUES (1, 1);
