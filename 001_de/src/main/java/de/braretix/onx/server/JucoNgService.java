/*
 * Contract for the server side of the "Ng" pages. It builds the script URLs for the main app and
 * the login page, and the stylesheet URLs for login, from a web-resource map. It also assembles
 * the login page's model values and the login page view. All parameters are non-null by default.
 */
package de.braretix.onx.server;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.design.shared.model.StaticWebResource;
import de.braretix.onx.design.shared.model.WebResource;
import de.braretix.onx.server.model.LoginNgPage;

import java.io.IOException;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

@ParametersAreNonnullByDefault
public interface JucoNgService {

	/**
	 * Interface constant, implicitly public static final, that callers can pass as the params
	 * argument of loginNgPage when there are none.
	 */
	ImmutableMap<String, String> EMPTY_PARAMS = ImmutableMap.of();

	@Nonnull
	ImmutableSet<String> createJucoNgJavascriptResources(final HttpServletRequest request, final String locale,
			final Map<WebResource, String> resourceMap);

	@Nonnull
	ImmutableSet<String> createLoginNgJavascriptResources(HttpServletRequest request, String locale,
			Map<WebResource, String> resourceMap);

	@Nonnull
	ImmutableSet<String> createLoginNgCssResources(final Map<WebResource, String> resourceMap);

	@Nonnull
	ImmutableMap<String, Object> getLoginNgResources(HttpServletRequest request, HttpServletResponse response,
			StaticWebResource resource, final AuthorizationCheckContext checkContext);

	/**
	 * May return null, so callers must check before rendering. The method can fail with
	 * IOException.
	 */
	@CheckForNull
	ModelAndView loginNgPage(LoginNgPage page, Map<String, String> params, HttpServletRequest request, HttpServletResponse response,
			AuthorizationCheckContext authorizationCheckContext)
					throws IOException;

}
