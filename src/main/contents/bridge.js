// The page side of the native bridge: registers this page, then calls APIs by name.
var callbacks = {};
var nextCallbackId = 0;
function show(text) {
  var out = document.getElementById('out');
  if (out) { out.textContent += text + '\n'; }
}
window.onApiSuccess = function (locationId, api, callbackId, result) {
  show(api + ' ' + callbackId + ' ok ' + JSON.stringify(result));
};
window.onApiError = function (locationId, api, callbackId, error) {
  show(api + ' ' + callbackId + ' error ' + JSON.stringify(error));
};
window.onApiEvent = function (locationId, api, name, data) {
  show('event ' + name + ' ' + JSON.stringify(data));
};
var locationId = location.pathname + '#' + Date.now();
ApiBridge.register(locationId, 'onApiSuccess', 'onApiError', 'onApiEvent');
window.addEventListener('unload', function () { ApiBridge.dispose(); });
function callApi(api, method, args) {
  ApiBridge.createApi(api, api, '[]');
  var callbackId = String(nextCallbackId++);
  ApiBridge.invoke(api, method, callbackId, args === undefined ? null : JSON.stringify(args));
  return callbackId;
}
