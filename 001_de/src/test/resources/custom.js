// the customer script of the tests
window.customerScript = true;
