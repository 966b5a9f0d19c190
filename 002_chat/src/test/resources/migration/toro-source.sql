-- The old "toro" web application's chat tables, as ChatMigration reads them, with one tenant's
-- chat: three participants (a fourth one removed), two messages, read dates, a muted chat, push
-- targets and mail settings. ChatMigrationTest seeds a second embedded PostgreSQL with it.
CREATE TABLE databasechangelog (id VARCHAR(255) NOT NULL);
CREATE TABLE juco_version_update_process (process VARCHAR(255) NOT NULL, status VARCHAR(255) NOT NULL);
CREATE TABLE conversation (id UUID PRIMARY KEY, title VARCHAR(255), type VARCHAR(255) NOT NULL, tenant_id UUID NOT NULL,
    last_message_id UUID, last_message_date TIMESTAMP, last_message_update TIMESTAMP, create_date TIMESTAMP);
CREATE TABLE conversation_participant (conversation_id UUID NOT NULL, participant_id BIGINT NOT NULL,
    deleted BOOLEAN NOT NULL, deleted_with_conversation BOOLEAN NOT NULL, create_date TIMESTAMP, modify_date TIMESTAMP);
CREATE TABLE conversation_user_group (conversation_id UUID NOT NULL, user_group_id UUID NOT NULL,
    deleted BOOLEAN NOT NULL, deleted_with_conversation BOOLEAN NOT NULL, create_date TIMESTAMP, modify_date TIMESTAMP);
CREATE TABLE conversation_participant_read_date (conversation_id UUID NOT NULL, participant_id BIGINT NOT NULL,
    read_date TIMESTAMP NOT NULL);
CREATE TABLE conversation_settings (conversation_id UUID NOT NULL, participant_id BIGINT NOT NULL, muted BOOLEAN NOT NULL,
    create_date TIMESTAMP, modify_date TIMESTAMP);
CREATE TABLE conversation_message (id UUID PRIMARY KEY, conversation_id UUID NOT NULL, message TEXT,
    message_type VARCHAR(255) NOT NULL, from_person_id BIGINT NOT NULL, create_date TIMESTAMP, modify_date TIMESTAMP);
CREATE TABLE conversation_attachment (id UUID PRIMARY KEY, message_id UUID NOT NULL, document_id VARCHAR(255),
    document_version_id VARCHAR(255), content_type VARCHAR(255), filename VARCHAR(255), file_size INTEGER,
    image_height INTEGER, image_width INTEGER, create_date TIMESTAMP);
CREATE TABLE push_target_app (token VARCHAR(255) NOT NULL, protocol VARCHAR(16) NOT NULL, person_id BIGINT NOT NULL,
    app_name VARCHAR(64) NOT NULL, create_at TIMESTAMP, modify_at TIMESTAMP);
CREATE TABLE email_notification_setting (person_id BIGINT PRIMARY KEY, notifications_enabled BOOLEAN NOT NULL,
    create_date TIMESTAMP, modify_date TIMESTAMP);

-- the old application's own changes that the migration waits for
INSERT INTO databasechangelog VALUES ('activate_user_groups_in_chat_by_default');
INSERT INTO juco_version_update_process VALUES ('MIGRATE_CONVERSATION_ID', 'COMPLETE');

INSERT INTO conversation VALUES ('c0000000-0000-4000-8000-000000000001', 'Migrated team', 'MULTI_USER_CHAT',
    '7e000000-0000-4000-8000-000000000001', 'a0000000-0000-4000-8000-000000000002',
    now() - INTERVAL '1 hour', now() - INTERVAL '1 hour', now() - INTERVAL '3 hours');
INSERT INTO conversation_participant VALUES
    ('c0000000-0000-4000-8000-000000000001', 7100000001, FALSE, FALSE, now() - INTERVAL '3 hours', now() - INTERVAL '3 hours'),
    ('c0000000-0000-4000-8000-000000000001', 7100000002, FALSE, FALSE, now() - INTERVAL '3 hours', now() - INTERVAL '3 hours'),
    ('c0000000-0000-4000-8000-000000000001', 7100000003, FALSE, FALSE, now() - INTERVAL '3 hours', now() - INTERVAL '2 hours'),
    ('c0000000-0000-4000-8000-000000000001', 7100000004, TRUE, FALSE, now() - INTERVAL '3 hours', now() - INTERVAL '2 hours');
INSERT INTO conversation_message VALUES
    ('a0000000-0000-4000-8000-000000000001', 'c0000000-0000-4000-8000-000000000001', 'Welcome', 'CHAT_MESSAGE', 7100000001,
        now() - INTERVAL '2 hours', now() - INTERVAL '2 hours'),
    ('a0000000-0000-4000-8000-000000000002', 'c0000000-0000-4000-8000-000000000001', 'Thanks', 'CHAT_MESSAGE', 7100000002,
        now() - INTERVAL '1 hour', now() - INTERVAL '1 hour');
-- 7100000003 read only the first message
INSERT INTO conversation_participant_read_date VALUES
    ('c0000000-0000-4000-8000-000000000001', 7100000001, now() - INTERVAL '30 minutes'),
    ('c0000000-0000-4000-8000-000000000001', 7100000002, now() - INTERVAL '30 minutes'),
    ('c0000000-0000-4000-8000-000000000001', 7100000003, now() - INTERVAL '90 minutes');
INSERT INTO conversation_settings VALUES
    ('c0000000-0000-4000-8000-000000000001', 7100000002, TRUE, now() - INTERVAL '2 hours', now() - INTERVAL '1 hour');
-- only the chat app's push targets of people with chats (the tenant comes from them) are migrated
INSERT INTO push_target_app VALUES
    ('apns-token-7100000009', 'APNS', 7100000009, 'CHAT', now() - INTERVAL '1 day', now() - INTERVAL '1 day'),
    ('apns-token-7100000003', 'APNS', 7100000003, 'CHAT', now() - INTERVAL '1 day', now() - INTERVAL '1 day'),
    ('fcm-token-7100000002', 'FCM', 7100000002, 'CHAT', now() - INTERVAL '1 day', now() - INTERVAL '1 day'),
    ('apns-social-7100000001', 'APNS', 7100000001, 'SOCIAL', now() - INTERVAL '1 day', now() - INTERVAL '1 day');
INSERT INTO email_notification_setting VALUES
    (7100000001, TRUE, now() - INTERVAL '1 day', now() - INTERVAL '1 day'),
    (7100000002, FALSE, now() - INTERVAL '1 day', now() - INTERVAL '1 day');
