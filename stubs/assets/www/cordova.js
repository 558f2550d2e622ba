// Stand-in for Cordova 2.x's cordova.js: only cordova.exec, answered at once by DroidGap's "cordovaNative" bridge.
var cordova = {
	exec: function (success, fail, service, action, args) {
		var r = JSON.parse(cordovaNative.exec(service, action, JSON.stringify(args)));
		(r.status == "OK" ? success : fail)(r.message);
	}
};
