package de.braretix.onx.common.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The web app's JSON mapper: of the pages' embedded configurations and of its REST APIs (see
 * WebConfiguration, which configures it as Spring Boot configures its own).
 */
public class JucoObjectMapper extends ObjectMapper {

  /**
   * ObjectMapper is Serializable, so this class declares its own version.
   */
  private static final long serialVersionUID = 1L;
}
