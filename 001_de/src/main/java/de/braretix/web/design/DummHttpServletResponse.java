package de.braretix.web.design;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A response that goes nowhere, for building web resources when the servlet context starts.
 */
public class DummHttpServletResponse extends MockHttpServletResponse {
}
