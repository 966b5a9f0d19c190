/* Stand-in for the just-client-libs bundle (outside code: the other apps' front-end bundles, not
 * served by any registry), which the web app's shell page /toro/html lists first. It gives the
 * GWT client the globals it calls and records what they get:
 * - GlobalEventBus: every handler gets every event as fn(eventName, payload); fireEvent records
 *   each event in GlobalEventBus.fired ({name, payload}, in order).
 * - App.localeService, App.converterService, App.driveShareService, App.driveService: answer from
 *   small fixed data; every call is recorded in App.calls ({service, method, args}).
 */
(function (window) {
  'use strict';

  var handlers = [];

  window.GlobalEventBus = {
    fired: [],

    /** Registers fn for every event; returns the handler instance that removeEventHandler takes. */
    addEventHandler: function (fn) {
      var handler = { fn: fn };
      handlers.push(handler);
      return handler;
    },

    /** Removes the handler instance; the first argument (a function of payload and callback) is not needed here. */
    removeEventHandler: function (fn, handler) {
      var index = handlers.indexOf(handler);
      if (index >= 0) {
        handlers.splice(index, 1);
      }
    },

    fireEvent: function (eventName, payload) {
      window.GlobalEventBus.fired.push({ name: eventName, payload: payload });
      var current = handlers.slice();
      for (var i = 0; i < current.length; i++) {
        current[i].fn(eventName, payload);
      }
    }
  };

  var texts = {
    de: {
      'drive.documents': 'Dokumente',
      'drive.folder': 'Ordner',
      'drive.upload': 'Hochladen',
      'drive.share': 'Freigabe'
    },
    en: {
      'drive.documents': 'Documents',
      'drive.folder': 'Folder',
      'drive.upload': 'Upload',
      'drive.share': 'Share'
    }
  };

  var App = window.App = window.App || {};
  App.calls = [];

  function record(service, method, args) {
    App.calls.push({ service: service, method: method, args: Array.prototype.slice.call(args) });
  }

  App.localeService = {
    /** "locale-de" or "locale-en": a Promise of {key: text}; other locales get an empty table. */
    getLocalizedText: function (localeKey) {
      record('localeService', 'getLocalizedText', arguments);
      var language = String(localeKey).replace(/^locale-/, '');
      return Promise.resolve(texts[language] || {});
    }
  };

  App.converterService = {
    /** "image/png" -> "/icons/image-png.svg"; an empty mime type -> "/icons/generic.svg". */
    getIconUrlForMimeType: function (mimeType) {
      record('converterService', 'getIconUrlForMimeType', arguments);
      if (!mimeType) {
        return '/icons/generic.svg';
      }
      return '/icons/' + String(mimeType).toLowerCase().replace(/[^a-z0-9.+-]/g, '-') + '.svg';
    }
  };

  App.driveShareService = {
    getShareName: function (shareId) {
      record('driveShareService', 'getShareName', arguments);
      return Promise.resolve('Share ' + shareId);
    },

    /** Grants read access (permission bits 1); the grant is the recorded call. */
    grantShareAccess: function (personIdNumber, shareId, grantId) {
      record('driveShareService', 'grantShareAccess', arguments);
      return Promise.resolve(1);
    }
  };

  App.driveService = {
    refreshFolder: function (folderId) {
      record('driveService', 'refreshFolder', arguments);
    }
  };
})(window);
