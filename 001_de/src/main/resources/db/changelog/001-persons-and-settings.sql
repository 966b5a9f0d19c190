--liquibase formatted sql

--changeset onx:001-persons-and-settings
CREATE TABLE settings (
    name VARCHAR(255) PRIMARY KEY,
    value TEXT NOT NULL
);

CREATE TABLE person (
    id BIGSERIAL PRIMARY KEY,
    tenant_id UUID NOT NULL,
    email VARCHAR(255) NOT NULL UNIQUE,
    -- BCrypt; NULL for a person who cannot sign in with a password
    password_hash VARCHAR(255),
    first_name VARCHAR(255) NOT NULL,
    last_name VARCHAR(255) NOT NULL,
    language_id VARCHAR(8) NOT NULL DEFAULT 'de',
    -- INACTIVE (waits for activation), ACTIVE, BLOCKED, DELETED
    status VARCHAR(16) NOT NULL,
    administrator BOOLEAN NOT NULL DEFAULT FALSE,
    activation_token VARCHAR(255) UNIQUE,
    new_mail VARCHAR(255),
    new_mail_code VARCHAR(255) UNIQUE,
    image TEXT,
    create_date TIMESTAMP NOT NULL DEFAULT now(),
    modify_date TIMESTAMP NOT NULL DEFAULT now()
);

CREATE TABLE password_reset_key (
    reset_key VARCHAR(255) PRIMARY KEY,
    person_id BIGINT NOT NULL REFERENCES person (id),
    expires_at TIMESTAMP NOT NULL
);

CREATE TABLE trusted_device (
    token VARCHAR(255) PRIMARY KEY,
    person_id BIGINT NOT NULL REFERENCES person (id),
    create_date TIMESTAMP NOT NULL
);

CREATE TABLE tenant_invitation (
    code VARCHAR(255) PRIMARY KEY,
    tenant_id UUID NOT NULL,
    expires_at TIMESTAMP
);

CREATE TABLE theme (
    id UUID PRIMARY KEY,
    is_default BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE theme_attribute (
    theme_id UUID NOT NULL REFERENCES theme (id),
    attribute_type VARCHAR(64) NOT NULL,
    value VARCHAR(1024) NOT NULL,
    PRIMARY KEY (theme_id, attribute_type)
);

-- the mobile apps' push registrations, as the chat service's migration reads them
CREATE TABLE push_target_app (
    token VARCHAR(255) NOT NULL,
    protocol VARCHAR(16) NOT NULL,
    person_id BIGINT NOT NULL,
    app_name VARCHAR(64) NOT NULL,
    create_at TIMESTAMP,
    modify_at TIMESTAMP
);

-- the installation's default theme, with the login page's colours
INSERT INTO theme (id, is_default) VALUES ('00000000-0000-4000-8000-000000000001', TRUE);
INSERT INTO theme_attribute (theme_id, attribute_type, value) VALUES
    ('00000000-0000-4000-8000-000000000001', 'NG_LOGIN_PAGE_BACKGROUND_GRADIENT_START_COLOR', '#0a6ebd'),
    ('00000000-0000-4000-8000-000000000001', 'NG_LOGIN_PAGE_BACKGROUND_GRADIENT_END_COLOR', '#06406e'),
    ('00000000-0000-4000-8000-000000000001', 'NG_LOGIN_BUTTON_BACKGROUND_COLOR', '#0a6ebd'),
    ('00000000-0000-4000-8000-000000000001', 'NG_LOGIN_BUTTON_TEXT_COLOR', '#ffffff'),
    ('00000000-0000-4000-8000-000000000001', 'NG_LOGIN_LINK_COLOR', '#0a6ebd'),
    ('00000000-0000-4000-8000-000000000001', 'NG_LOGIN_TEXT_COLOR', '#333333');
