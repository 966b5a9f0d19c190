--liquibase formatted sql

--changeset onx:016-import
-- the key of an imported person (the directory's uid) and user group (its DN)
ALTER TABLE person ADD COLUMN external_id VARCHAR(255) UNIQUE;
ALTER TABLE user_group ADD COLUMN external_id VARCHAR(1024) UNIQUE;
