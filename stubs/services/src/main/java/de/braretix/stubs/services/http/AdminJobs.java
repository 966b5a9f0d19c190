// Shared plumbing of the drive, people, wiki and search stand-ins: the internal admin API through which the onx web
// app's super admin jobs (001_de de.braretix.onx.admin.SuperAdminService) hand them their work. It stands in for
// nothing by itself.
package de.braretix.stubs.services.http;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * {@code POST /internal/admin/jobs/<job>} with a JSON body: the job is kept and answered (by default with
 * {@code {"job": <job>, "accepted": true}}); {@code GET /internal/admin/jobs} lists what was received, oldest first,
 * as {@code [{"job", "body", "receivedAt"}]}, so that a run shows what the web app handed over.
 */
@ParametersAreNonnullByDefault
public final class AdminJobs {

    private final List<Map<String, Object>> _received = new ArrayList<>();
    private final BiFunction<String, JsonNode, Object> _answer;

    private AdminJobs(BiFunction<String, JsonNode, Object> answer) {
        _answer = answer;
    }

    /** Adds the admin routes; each job is answered as {@code answer} says. */
    @Nonnull
    public static HttpStandIn addTo(HttpStandIn http, BiFunction<String, JsonNode, Object> answer) {
        final AdminJobs jobs = new AdminJobs(answer);
        return http.route("POST", "/internal/admin/jobs/(.+)", jobs::receive)
                .route("GET", "/internal/admin/jobs", call -> HttpStandIn.Reply.json(jobs.received()));
    }

    @Nonnull
    public static HttpStandIn addTo(HttpStandIn http) {
        return addTo(http, (job, body) -> Map.of("job", job, "accepted", true));
    }

    private synchronized HttpStandIn.Reply receive(HttpStandIn.Call call) {
        final String job = call.path(1);
        final JsonNode body = call.body().length == 0 ? HttpStandIn.JSON.createObjectNode() : call.json(JsonNode.class);
        final Map<String, Object> received = new LinkedHashMap<>();
        received.put("job", job);
        received.put("body", body);
        received.put("receivedAt", Instant.now().toString());
        _received.add(received);
        return HttpStandIn.Reply.json(_answer.apply(job, body));
    }

    private synchronized List<Map<String, Object>> received() {
        return new ArrayList<>(_received);
    }
}
