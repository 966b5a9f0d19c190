/* Stand-in for Holmes, the tracking (outside code: /holmes/analytics.js on the host, which the web app's
 * shell page names in data-holmes-analytics-uri and its client loads, de.braretix.onx.components.presentation
 * .client.ui.HolmesService). Holmes.track(payload) records the payload (a plain object: category, action,
 * searchId, query, result, ...) in Holmes.tracked, as a copy; the payloads tracked before it was loaded wait in
 * window.HolmesQueue and are taken over.
 */
(function (window) {
  'use strict';

  var tracked = [];
  var holmes = window.Holmes = {
    tracked: tracked,
    track: function (payload) {
      var copy = {};
      for (var key in payload) {
        if (Object.prototype.hasOwnProperty.call(payload, key)) {
          copy[key] = payload[key];
        }
      }
      tracked.push(copy);
    }
  };
  var queue = window.HolmesQueue || [];
  window.HolmesQueue = [];
  for (var i = 0; i < queue.length; i++) {
    holmes.track(queue[i]);
  }
})(window);
