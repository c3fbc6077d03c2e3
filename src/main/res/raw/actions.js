/*
 * Evneto page helpers, injected into every page the automaton drives. Older clients inject this
 * as a javascript: URL, so: block comments only, every statement ends with a semicolon, no
 * percent sign, and the script's own value stays undefined (a single var statement).
 */
var Evneto = (function () {

	/* Searches the frames below win, at any depth, for the one named name. */
	function findFrame(win, name) {
		for (var i = 0; i < win.frames.length; i++) {
			try {
				var frame = win.frames[i];
				if (frame.name === name) {
					return frame;
				}
				var found = findFrame(frame, name);
				if (found) {
					return found;
				}
			} catch (e) {
				/* a frame from another origin can't be read: skip it */
			}
		}
		return null;
	}

	return {

		/* Last alert shown by the page; the app sets it as a one-item array. */
		lastAlert: [],

		/* Elements matching selector in the page or in the frame named frameName, as an array. */
		findAll: function (selector, frameName) {
			var doc = document;
			if (frameName) {
				var frame = findFrame(window, frameName);
				if (!frame) {
					return [];
				}
				doc = frame.document;
			}
			return Array.prototype.slice.call(doc.querySelectorAll(selector));
		},

		getAlertMessage: function () {
			var alerts = Evneto.lastAlert;
			return alerts && alerts.length > 0 ? alerts[alerts.length - 1] : '';
		},

		getHtml: function () {
			return document.documentElement.outerHTML;
		},

		/* The page's global variables that hold a string, number or boolean, by name. */
		getJavascriptVariables: function () {
			var variables = {};
			for (var name in window) {
				try {
					var type = typeof window[name];
					if (type === 'string' || type === 'number' || type === 'boolean') {
						variables[name] = window[name];
					}
				} catch (e) {
					/* some properties throw when read */
				}
			}
			return variables;
		}
	};
})();
