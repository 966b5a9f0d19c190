--liquibase formatted sql

--changeset onx:024-contacts
-- a person's invitation to another to be contacts; accepted, it makes them contacts
CREATE TABLE contact (
    inviter_id BIGINT NOT NULL REFERENCES person (id),
    invitee_id BIGINT NOT NULL REFERENCES person (id),
    message TEXT,
    accepted BOOLEAN NOT NULL DEFAULT FALSE,
    create_date TIMESTAMP NOT NULL DEFAULT now(),
    PRIMARY KEY (inviter_id, invitee_id)
);
