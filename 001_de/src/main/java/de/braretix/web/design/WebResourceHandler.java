package de.braretix.web.design;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.common.collect.ImmutableMap;

import de.braretix.onx.design.shared.model.WebResource;

/**
 * Resolves web resource groups to the hashed URLs that the pages list.
 */
public interface WebResourceHandler {

  /**
   * Maps each resource to its current URL. The hash in that URL changes when the group's content
   * changes.
   */
  ImmutableMap<WebResource, String> getCurrentResourceNames(Iterable<WebResource> resources,
      HttpServletRequest request, HttpServletResponse response);
}
