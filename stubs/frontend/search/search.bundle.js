/* Stand-in for the search bundle (outside code: the other apps' front-end bundles, not served by any
 * registry), which the web app's shell page /toro/html lists (just-search.libs.url). Its React part
 * just.search.SearchLeftMenuApp, the left menu of the search page, renders into the element it gets
 * a div with the class just-search-left-menu, the props as JSON in data-props and, when the props
 * name a backlinkToken, a link back to that history token (class just-search-backlink, href
 * "#<token>"); each render is recorded in just.search.rendered ({app, props}), and remove() empties
 * the element again.
 */
(function (window) {
  'use strict';

  var just = window.just = window.just || {};
  var search = just.search = just.search || {};
  search.rendered = [];

  function empty(element) {
    while (element.firstChild) {
      element.removeChild(element.firstChild);
    }
  }

  function SearchLeftMenuApp() {
    this._element = null;
  }

  /** Replaces what the element holds, as rendering a React part into it does. */
  SearchLeftMenuApp.prototype.render = function (element, props) {
    var document = element.ownerDocument;
    empty(element);
    var menu = document.createElement('div');
    menu.className = 'just-search-left-menu';
    menu.setAttribute('data-props', JSON.stringify(props || null));
    if (props && props.backlinkToken) {
      var backlink = document.createElement('a');
      backlink.className = 'just-search-backlink';
      backlink.setAttribute('href', '#' + props.backlinkToken);
      backlink.textContent = '\u2190';
      menu.appendChild(backlink);
    }
    element.appendChild(menu);
    this._element = element;
    search.rendered.push({ app: 'SearchLeftMenuApp', props: props });
  };

  SearchLeftMenuApp.prototype.remove = function () {
    if (this._element) {
      empty(this._element);
      this._element = null;
    }
  };

  search.SearchLeftMenuApp = SearchLeftMenuApp;
})(window);
