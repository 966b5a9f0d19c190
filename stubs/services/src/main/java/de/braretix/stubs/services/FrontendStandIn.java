// Stands in for the other apps' front-end bundles (outside code) that the onx web app's shell page /toro/html lists
// (001_de com.ellebex.toro.server.resource.HtmlScaffoldServlet, createScriptIncludes and the CSS list):
//   GET /just-client-libs/just-client-libs.bundle.js and .css  (just.client.libs.path = http://localhost:<port>/just-client-libs/)
//   GET /news/news.bundle.js                                    (just-news.app.url)
//   GET /search/search.bundle.js                                (just-search.libs.url)
//   GET /people/people.bundle.js                                (just-people.app.url)
// It serves the files of stubs/frontend, which the build puts on the classpath under frontend/, with their
// Content-Type and Access-Control-Allow-Origin: *. What the bundles are given is recorded in the browser by the
// bundles themselves (GlobalEventBus.fired, App.calls, just.news.rendered, just.search.rendered,
// just.people.rendered).
package de.braretix.stubs.services;

import de.braretix.stubs.services.http.HttpStandIn;
import de.braretix.stubs.services.http.HttpStandIn.Failure;
import de.braretix.stubs.services.http.HttpStandIn.Reply;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** The files of stubs/frontend over HTTP. */
@ParametersAreNonnullByDefault
public final class FrontendStandIn implements AutoCloseable {

    private static final String ROOT = "frontend/";
    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "js", "text/javascript;charset=UTF-8",
            "css", "text/css;charset=UTF-8",
            "json", "application/json",
            "svg", "image/svg+xml");

    private final HttpStandIn _http;

    private FrontendStandIn(int port) {
        _http = HttpStandIn.create("front-end stand-in", port)
                .route("GET", "/(.+)", call -> file(call.path(1)))
                .start();
    }

    @Nonnull
    public static FrontendStandIn start(int port) {
        return new FrontendStandIn(port);
    }

    public int port() {
        return _http.port();
    }

    @Nonnull
    private static Reply file(String path) throws IOException {
        final String name = path.substring(path.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        // Paths with "..", "//" or a leading slash, and names with no extension or only a leading
        // dot, are answered with 404.
        final URL resource = path.contains("..") || path.contains("//") || path.startsWith("/") || dot <= 0
                ? null : FrontendStandIn.class.getClassLoader().getResource(ROOT + path);
        if (resource == null) {
            throw new Failure(404, "No such file: " + path);
        }
        final byte[] body;
        try (InputStream in = resource.openStream()) {
            body = in.readAllBytes();
        }
        final String contentType = CONTENT_TYPES.getOrDefault(name.substring(dot + 1), "application/octet-stream");
        return Reply.bytes(contentType, body).withHeader("Access-Control-Allow-Origin", "*");
    }

    @Override
    public void close() {
        _http.close();
    }
}
