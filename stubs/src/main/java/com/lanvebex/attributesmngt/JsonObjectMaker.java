// Stand-in for the platform's attribute management module: the JSON answer it builds, given as text.
package com.lanvebex.attributesmngt;

import jakarta.json.JsonObject;

public class JsonObjectMaker {

	private final JsonObject json;

	public JsonObjectMaker(JsonObject json) {
		this.json = json;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
