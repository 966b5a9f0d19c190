package de.braretix.web.design;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * A request outside of any real one, for building web resources when the servlet context starts.
 */
public class DummyHttpServletRequest extends MockHttpServletRequest {
}
