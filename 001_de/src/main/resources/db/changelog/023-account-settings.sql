--liquibase formatted sql

--changeset onx:023-account-settings
-- whether the person gets mails of the notifications that concern them (notifications_enabled: of
-- the chat messages they missed, which the chat service's migration reads)
ALTER TABLE email_notification_setting ADD COLUMN concerns_me BOOLEAN NOT NULL DEFAULT TRUE;
