// Stands in for the wiki service, for what the onx web app's super admin jobs ask of it (001_de
// de.braretix.onx.admin.SuperAdminService, just.wiki.internal.url = http://localhost:<port>/internal):
//   POST /admin/jobs/syncPermissions  {"people": [{"id": "PROFILE,42", "tenantId": "TENANT,<uuid>"}, ...]}
//   POST /admin/jobs/reindex, /reindexContainers, /reindexChapters, /reindexArticles  {}
// each answered {"job": <job>, "accepted": true} and listed at GET /internal/admin/jobs. It keeps no wiki pages.
package de.braretix.stubs.services;

import de.braretix.stubs.services.http.AdminJobs;
import de.braretix.stubs.services.http.HttpStandIn;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** The wiki service's admin jobs. */
@ParametersAreNonnullByDefault
public final class WikiStandIn implements AutoCloseable {

    private final HttpStandIn _http;

    private WikiStandIn(int port) {
        _http = AdminJobs.addTo(HttpStandIn.create("wiki stand-in", port)).start();
    }

    @Nonnull
    public static WikiStandIn start(int port) {
        return new WikiStandIn(port);
    }

    public int port() {
        return _http.port();
    }

    @Override
    public void close() {
        _http.close();
    }
}
