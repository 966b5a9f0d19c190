package de.braretix.onx.common.rest;

import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapper of the pages' embedded configurations.
 */
@Component
public class JucoObjectMapper extends ObjectMapper {

  private static final long serialVersionUID = 1L;
}
