/* Stand-in for the web framework's JSONObject: json-simple's object under the framework's name. */
package org.zkoss.json;

public class JSONObject extends org.json.simple.JSONObject {
	private static final long serialVersionUID = 1L;
}
