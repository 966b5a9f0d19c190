/* The shared helpers of the pages' scripts. */
window.juco = window.juco || {};
window.juco.config = function () {
  var element = document.getElementById('juco-config');
  return element ? JSON.parse(element.textContent) : {};
};
