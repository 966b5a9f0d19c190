/* Stand-in for the people bundle (outside code: the other apps' front-end bundles, not served by any
 * registry), which the web app's shell page /toro/html lists (just-people.app.url). Its React part
 * just.people.ProfileApp, a person's profile, renders into the element it gets a div with the class
 * just-people-profile, the props as JSON in data-props and the props' profileId as its text; each
 * render is recorded in just.people.rendered ({app, props}), and remove() empties the element again.
 */
(function (window) {
  'use strict';

  var just = window.just = window.just || {};
  var people = just.people = just.people || {};
  people.rendered = [];

  function empty(element) {
    while (element.firstChild) {
      element.removeChild(element.firstChild);
    }
  }

  function ProfileApp() {
    this._element = null;
  }

  /** Replaces what the element holds, as rendering a React part into it does. */
  ProfileApp.prototype.render = function (element, props) {
    empty(element);
    var profile = element.ownerDocument.createElement('div');
    profile.className = 'just-people-profile';
    profile.setAttribute('data-props', JSON.stringify(props || null));
    profile.textContent = props && props.profileId ? props.profileId : '';
    element.appendChild(profile);
    this._element = element;
    people.rendered.push({ app: 'ProfileApp', props: props });
  };

  ProfileApp.prototype.remove = function () {
    if (this._element) {
      empty(this._element);
      this._element = null;
    }
  };

  people.ProfileApp = ProfileApp;
})(window);
