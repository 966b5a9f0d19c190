--liquibase formatted sql

--changeset onx:003-app-shell
-- the terms of use: NULL or FALSE until the person accepted them; login_code is the one-time
-- code that the terms page sends back
ALTER TABLE person ADD COLUMN terms_accepted BOOLEAN;
ALTER TABLE person ADD COLUMN login_code VARCHAR(255) UNIQUE;

-- a tenant's own theme; a tenant without a row has the installation's default theme
CREATE TABLE tenant_theme (
    tenant_id UUID PRIMARY KEY,
    theme_id UUID NOT NULL REFERENCES theme (id)
);

-- the apps a tenant has (CoreApp's simple names); a tenant without rows has every core app
CREATE TABLE tenant_app (
    tenant_id UUID NOT NULL,
    app_id VARCHAR(64) NOT NULL,
    PRIMARY KEY (tenant_id, app_id)
);

-- the colour of each app in the app switcher, per theme
CREATE TABLE theme_app_color (
    theme_id UUID NOT NULL REFERENCES theme (id),
    app_id VARCHAR(64) NOT NULL,
    color VARCHAR(32) NOT NULL,
    PRIMARY KEY (theme_id, app_id)
);
INSERT INTO theme_app_color (theme_id, app_id, color) VALUES
    ('00000000-0000-4000-8000-000000000001', 'conversations', '#0a6ebd'),
    ('00000000-0000-4000-8000-000000000001', 'social', '#e8590c'),
    ('00000000-0000-4000-8000-000000000001', 'news', '#c2255c'),
    ('00000000-0000-4000-8000-000000000001', 'tasks', '#2f9e44'),
    ('00000000-0000-4000-8000-000000000001', 'people', '#7048e8'),
    ('00000000-0000-4000-8000-000000000001', 'snowball', '#1098ad'),
    ('00000000-0000-4000-8000-000000000001', 'wiki', '#f08c00'),
    ('00000000-0000-4000-8000-000000000001', 'admin', '#495057');
