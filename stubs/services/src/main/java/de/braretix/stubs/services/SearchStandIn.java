// Stands in for the search service (the next search with its learn-to-rank model), for what the onx web app's
// super admin jobs ask of it (001_de de.braretix.onx.admin.SuperAdminService,
// just.search.internal.url = http://localhost:<port>/internal):
//   POST /admin/jobs/reindex  {"types": ["PROFILE", ...] or null for all}  -> {"job": "reindex", "accepted": true}
//   POST /admin/jobs/learnToRank/train | reset | updateUpcomingFeatures  {}
//        -> {"success": true, "message": ...} (LearnToRankTriggerResult): train makes the next model version from
//           the feature set, reset drops the models, updateUpcomingFeatures makes the next feature set
//   POST /admin/jobs/learnToRank/feedback  {"searchId", "compoundId", "action", "sortType", "profileId"}
//        -> {"job": ..., "accepted": true}: the users' learn-to-rank feedback on search results (001_de
//           searchnew/presentation/server/SearchControllerImpl.trackFeedback)
// All listed at GET /internal/admin/jobs.
package de.braretix.stubs.services;

import de.braretix.stubs.services.http.AdminJobs;
import de.braretix.stubs.services.http.HttpStandIn;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** The search service's reindex and learn-to-rank jobs, with the model and feature set versions they change. */
@ParametersAreNonnullByDefault
public final class SearchStandIn implements AutoCloseable {

    private final HttpStandIn _http;
    private int _modelVersion;
    private int _featureSetVersion = 1;

    private SearchStandIn(int port) {
        _http = AdminJobs.addTo(HttpStandIn.create("search stand-in", port), (job, body) -> answer(job)).start();
    }

    @Nonnull
    public static SearchStandIn start(int port) {
        return new SearchStandIn(port);
    }

    public int port() {
        return _http.port();
    }

    private synchronized Object answer(String job) {
        switch (job) {
            case "learnToRank/train":
                _modelVersion++;
                return result("Model " + _modelVersion + " trained on feature set " + _featureSetVersion);
            case "learnToRank/reset":
                _modelVersion = 0;
                return result("Models reset");
            case "learnToRank/updateUpcomingFeatures":
                _featureSetVersion++;
                return result("Feature set " + _featureSetVersion + " made for the next training");
            default:
                return Map.of("job", job, "accepted", true);
        }
    }

    private static Map<String, Object> result(String message) {
        return Map.of("success", true, "message", message);
    }

    @Override
    public void close() {
        _http.close();
    }
}
