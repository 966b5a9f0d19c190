--liquibase formatted sql

--changeset onx:002-chat
-- The web app's chats, as the chat service's ChatMigration reads them
CREATE TABLE conversation (
    id UUID PRIMARY KEY,
    title VARCHAR(255),
    type VARCHAR(255) NOT NULL,
    tenant_id UUID NOT NULL,
    last_message_id UUID,
    last_message_date TIMESTAMP,
    last_message_update TIMESTAMP,
    create_date TIMESTAMP
);
CREATE TABLE conversation_participant (
    conversation_id UUID NOT NULL REFERENCES conversation (id),
    participant_id BIGINT NOT NULL,
    deleted BOOLEAN NOT NULL,
    deleted_with_conversation BOOLEAN NOT NULL,
    create_date TIMESTAMP,
    modify_date TIMESTAMP,
    PRIMARY KEY (conversation_id, participant_id)
);
CREATE TABLE conversation_user_group (
    conversation_id UUID NOT NULL REFERENCES conversation (id),
    user_group_id UUID NOT NULL,
    deleted BOOLEAN NOT NULL,
    deleted_with_conversation BOOLEAN NOT NULL,
    create_date TIMESTAMP,
    modify_date TIMESTAMP,
    PRIMARY KEY (conversation_id, user_group_id)
);
CREATE TABLE conversation_participant_read_date (
    conversation_id UUID NOT NULL REFERENCES conversation (id),
    participant_id BIGINT NOT NULL,
    read_date TIMESTAMP NOT NULL,
    PRIMARY KEY (conversation_id, participant_id)
);
CREATE TABLE conversation_settings (
    conversation_id UUID NOT NULL REFERENCES conversation (id),
    participant_id BIGINT NOT NULL,
    muted BOOLEAN NOT NULL,
    hidden BOOLEAN NOT NULL DEFAULT FALSE,
    create_date TIMESTAMP,
    modify_date TIMESTAMP,
    PRIMARY KEY (conversation_id, participant_id)
);
CREATE TABLE conversation_message (
    id UUID PRIMARY KEY,
    conversation_id UUID NOT NULL REFERENCES conversation (id),
    message TEXT,
    message_type VARCHAR(255) NOT NULL,
    from_person_id BIGINT NOT NULL,
    create_date TIMESTAMP,
    modify_date TIMESTAMP
);
CREATE INDEX conversation_message_by_conversation ON conversation_message (conversation_id, create_date);
CREATE TABLE conversation_attachment (
    id UUID PRIMARY KEY,
    message_id UUID NOT NULL REFERENCES conversation_message (id),
    document_id VARCHAR(255),
    document_version_id VARCHAR(255),
    content_type VARCHAR(255),
    filename VARCHAR(255),
    file_size INTEGER,
    image_height INTEGER,
    image_width INTEGER,
    create_date TIMESTAMP
);
-- who left or was removed from a chat, for the mobile apps' sync
CREATE TABLE conversation_change (
    conversation_id UUID NOT NULL REFERENCES conversation (id),
    person_id BIGINT NOT NULL,
    change_type VARCHAR(32) NOT NULL,
    create_date TIMESTAMP NOT NULL
);
CREATE TABLE email_notification_setting (
    person_id BIGINT PRIMARY KEY,
    notifications_enabled BOOLEAN NOT NULL,
    create_date TIMESTAMP,
    modify_date TIMESTAMP
);

-- The web app's user groups; each tenant has one group of all its users
CREATE TABLE user_group (
    id UUID PRIMARY KEY,
    tenant_id UUID NOT NULL,
    name VARCHAR(255) NOT NULL,
    all_tenant_users BOOLEAN NOT NULL DEFAULT FALSE,
    modify_date TIMESTAMP NOT NULL DEFAULT now()
);
CREATE TABLE user_group_member (
    user_group_id UUID NOT NULL REFERENCES user_group (id),
    person_id BIGINT NOT NULL REFERENCES person (id),
    PRIMARY KEY (user_group_id, person_id)
);

-- the one-time updates of the data, by name and state (the chat service's migration waits for
-- MIGRATE_CONVERSATION_ID; chat ids are UUIDs from the start here, so it is complete)
CREATE TABLE juco_version_update_process (
    process VARCHAR(255) NOT NULL,
    status VARCHAR(255) NOT NULL
);
INSERT INTO juco_version_update_process (process, status) VALUES ('MIGRATE_CONVERSATION_ID', 'COMPLETE');

--changeset onx:activate_user_groups_in_chat_by_default
DELETE FROM settings WHERE name = 'chat.userGroupMode';
