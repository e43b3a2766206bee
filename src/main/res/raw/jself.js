var _jsbridge = {
	seq: 0,
	callbacks: {},
	/* turns each name in obj._fn into a method that calls native code through _jself */
	apply: function (obj) {
		var names = (obj._fn || "").split(" ");
		for (var i = 0; i < names.length; i++) {
			if (names[i]) obj[names[i]] = _jsbridge.method(obj, names[i]);
		}
		obj._result = function (id, value) {
			var fn = _jsbridge.callbacks[id];
			delete _jsbridge.callbacks[id];
			if (fn) fn(_jsbridge.live(value));
		};
		return obj;
	},
	/* a returned {_KEY:...} literal becomes a live object that events reach as window[_KEY] */
	live: function (value) {
		if (value && typeof value == "object" && value._KEY) {
			value._fn += " setEvent lastError";
			_jsbridge.apply(value);
			window[value._KEY] = value;
		}
		return value;
	},
	method: function (obj, name) {
		return function () {
			var args = Array.prototype.slice.call(arguments), id = 0;
			if (args.length && typeof args[args.length - 1] == "function") {
				id = ++_jsbridge.seq;
				_jsbridge.callbacks[id] = args.pop();
			}
			var url = "jself://" + obj._KEY + "/" + id + "/" + name;
			for (var i = 0; i < args.length; i++) {
				var a = args[i];
				if (a === null || a === undefined) a = "";
				else if (typeof a == "object") a = JSON.stringify(a);
				url += "/" + encodeURIComponent(a);
			}
			var r = _jself.bridge(url);
			if (r === null || r === undefined || r == "null" || r == "void") return null;
			if (r == "true" || r == "false") return r == "true";
			if (r.charAt(0) == "{" || r.charAt(0) == "[") return _jsbridge.live(eval("(" + r + ")"));
			return r;
		};
	}
};
var app = {
	_KEY: "app",
	_fn: "create datePicker timePicker request checkUpdate camera play about downloads install cancelDownload isDownloading addNotice cancelNotices setSensor loadService share pay setGoBack setValue getValue render setMember synchro",
	name: "@name",
	title: "@title",
	version: @version,
	camera: @camera,
	lastime: @lastime,
	url: "@url",
	fileUrl: "@fileUrl",
	baseUrl: "@baseUrl",
	userid: "@userid",
	phone: "@phone",
	search: "",
	hash: ""
};
var win = {_KEY: "win", _fn: "open close navigate back forward eval"};
var fso = {_KEY: "fso", _fn: "lastError makeDir removeDir clearDir listDir touch fileInfo readFile writeFile saveFile deleteFile copyFile moveFile isFile isDir isExist"};
var dbi = {_KEY: "dbi", _fn: "lastError open exists dbname query getval moveNext getInt getDouble getString getName getNames getRow fetchRow fetchAll fields execute insert replace update delete begin commit rollback close"};
_jsbridge.apply(app);
_jsbridge.apply(win);
_jsbridge.apply(fso);
_jsbridge.apply(dbi);
_jself.bridge("jself://apploaded");
