/* An entity's print preview: prints once loaded. */
window.addEventListener('load', function () { if (window.location.hash === '#print') { window.print(); } });
