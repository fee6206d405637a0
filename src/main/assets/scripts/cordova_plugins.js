// Read by cordova.js (served beside it from the __deviceload__ path): the app's plugins are native
// only (res/xml/config.xml), so there are no page-side plugin modules to load.
cordova.define('cordova/plugin_list', function(require, exports, module) {
module.exports = [];
module.exports.metadata = {};
});
