/* Stand-in for the web framework's JSONValue: json-simple's parser, giving objects as org.zkoss.json.JSONObject. */
package org.zkoss.json;

import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONValue {
	/** Returns the parsed value, or null when the text is not JSON. */
	public static Object parse(String text) {
		try {
			return new JSONParser().parse(text, new ContainerFactory() {
				public Map createObjectContainer() {
					return new JSONObject();
				}

				public List creatArrayContainer() {
					return null; // json-simple's JSONArray
				}
			});
		} catch (ParseException e) {
			return null;
		}
	}
}
