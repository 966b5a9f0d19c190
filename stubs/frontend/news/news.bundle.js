/* Stand-in for the news bundle (outside code: the other apps' front-end bundles, not served by any
 * registry), which the web app's shell page /toro/html lists. just.news.StreamApp, PostDetailsApp
 * and TopNewsApp render into the element they get a div with the class just-news-<app> and the
 * props as JSON in data-props (functions left out; their names are in data-functions), record each
 * render in just.news.rendered ({app, props}), and remove() empties that element again. The div
 * shows the links the props give, as history-token links: a.just-news-post-link to
 * linkToPost(postId) (the function is called with the props' postId) and a.just-news-feed-link to
 * linkToFeed.
 */
(function (window) {
  'use strict';

  var just = window.just = window.just || {};
  var news = just.news = just.news || {};
  news.rendered = [];

  /** The props as JSON without functions; a cycle is left out where it closes. */
  function propsJson(props) {
    var seen = [];
    return JSON.stringify(props === undefined ? null : props, function (key, value) {
      if (typeof value === 'function') {
        return undefined;
      }
      if (value !== null && typeof value === 'object') {
        if (seen.indexOf(value) >= 0) {
          return undefined;
        }
        seen.push(value);
      }
      return value;
    });
  }

  /** The names of the props that are functions, comma-separated. */
  function functionNames(props) {
    var names = [];
    if (props !== null && typeof props === 'object') {
      for (var key in props) {
        if (typeof props[key] === 'function') {
          names.push(key);
        }
      }
    }
    return names.join(',');
  }

  /** An a.className linking to the history token, or nothing without a token. */
  function link(document, className, token, text) {
    if (typeof token !== 'string') {
      return null;
    }
    var a = document.createElement('a');
    a.className = className;
    a.setAttribute('href', '#' + token);
    a.appendChild(document.createTextNode(text));
    return a;
  }

  function empty(element) {
    while (element.firstChild) {
      element.removeChild(element.firstChild);
    }
  }

  function newsApp(name, cssName) {
    function NewsApp() {
      this._element = null;
    }

    /** Replaces what the element holds, as rendering an app into it does. */
    NewsApp.prototype.render = function (element, props) {
      this.remove();
      empty(element);
      var div = element.ownerDocument.createElement('div');
      div.className = 'just-news-' + cssName;
      div.setAttribute('data-props', propsJson(props));
      div.setAttribute('data-functions', functionNames(props));
      if (props) {
        var links = [
          typeof props.linkToPost === 'function' && props.postId !== undefined
            ? link(element.ownerDocument, 'just-news-post-link', props.linkToPost(props.postId), String(props.postId))
            : null,
          link(element.ownerDocument, 'just-news-feed-link', props.linkToFeed, 'feed')
        ];
        for (var i = 0; i < links.length; i++) {
          if (links[i]) {
            div.appendChild(links[i]);
          }
        }
      }
      element.appendChild(div);
      this._element = element;
      news.rendered.push({ app: name, props: props });
    };

    NewsApp.prototype.remove = function () {
      if (this._element) {
        empty(this._element);
        this._element = null;
      }
    };

    return NewsApp;
  }

  news.StreamApp = newsApp('StreamApp', 'stream');
  news.PostDetailsApp = newsApp('PostDetailsApp', 'post-details');
  news.TopNewsApp = newsApp('TopNewsApp', 'top-news');
})(window);
