/* Stand-in for the login-ng base bundle (outside code, not served by any registry): it only
 * marks the page that the server asked for, so a run shows which page is shown. */
window.loginNg = { page: document.documentElement.getAttribute('data-page') };
