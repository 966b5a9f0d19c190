/* Stand-in for Connect's app bundle (outside code: the other apps' front-end bundles, not served by
 * any registry), which the web app's shell page /toro/html lists after connect-libs.js: it
 * registers the Angular chat app juco.ng.chatApp, which shows the route it is given (the history
 * token's parameters, e.g. "conversation/id=<chat id>") in a div of the class juco-ng-chat-app.
 */
(function (window) {
  'use strict';

  window.angular.module('juco.ng.chatApp', [], function (element, params) {
    var app = window.document.createElement('div');
    app.className = 'juco-ng-chat-app';
    app.setAttribute('data-route', params || '');
    app.textContent = 'Chat: ' + (params || '');
    element.innerHTML = '';
    element.appendChild(app);
  });
})(window);
