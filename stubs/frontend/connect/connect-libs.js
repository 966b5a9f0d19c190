/* Stand-in for Connect's libraries (outside code: the other apps' front-end bundles, not served by
 * any registry), which the web app's shell page /toro/html lists when the Opticon chat is off: the
 * part of AngularJS that the GWT client calls. angular.module(name, requires, render) registers a
 * module (render(element, params) draws it); angular.bootstrap(element, [name]) starts a registered
 * module on the element with the element's data-params, records it in angular.bootstrapped
 * ({module, params}) and fails for a module that no bundle registered, as AngularJS does.
 */
(function (window) {
  'use strict';

  var modules = {};
  var angular = window.angular = window.angular || {};
  angular.bootstrapped = [];

  angular.module = function (name, requires, render) {
    if (requires !== undefined) {
      modules[name] = {name: name, render: render};
    }
    if (!modules[name]) {
      throw new Error('[$injector:nomod] Module \'' + name + '\' is not available');
    }
    return modules[name];
  };

  angular.bootstrap = function (element, names) {
    names.forEach(function (name) {
      var module = angular.module(name);
      var params = element.getAttribute('data-params');
      angular.bootstrapped.push({module: name, params: params});
      if (module.render) {
        module.render(element, params);
      }
    });
  };
})(window);
