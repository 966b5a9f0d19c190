package de.braretix.onx.common.presentation.shared.config;

/**
 * The entity ids of the start configuration that the shell page hands to the client; each may be
 * absent.
 */
public enum OptionalEntityIdStartConfigurationField {
  /** The entity whose domain the page belongs to. */
  DOMAIN_ENTITY_ID
}
