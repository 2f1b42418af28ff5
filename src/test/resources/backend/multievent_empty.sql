-- Multi-event data for backend.LocalBackend: a multi-event guide whose catalogue has no events.
-- min_version_code: 1
-- latest_version_code: 0

INSERT INTO info (serial, db_version) VALUES (1, 1);
