/* Stand-in for the login-ng bundle (outside code, not served by any registry): it shows the
 * page key in the page's title element, where the real bundle renders the page. */
window.addEventListener('load', function () {
  var title = document.getElementById('login-ng-page');
  if (title && window.loginNg) { title.textContent = window.loginNg.page; }
});
