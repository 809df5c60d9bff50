package com.lanvebex.plm.config.checkers.infra.impl;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

/**
 * This class manages a default element (PID, type, name, revision or any other information)		  
 */

public class ConfigCheckerDefaultElement {

	public String physicalID = null;
	public String type = null;
	public String name = null;
	public String revision = null;
	public String owner = null;
	public String pubStatus = null;
	/**
	 * displayJson never writes applicability.
	 */
	public String applicability = null;

	public ConfigCheckerDefaultElement() {
	}

	/**
	 * Formats data name and value to be displayed in report at the default element (PID, type, name, revision or any other information) level in json format
	 * @return JsonObject : the format of the display
	 */
	public JsonObject displayJson() {
		JsonObjectBuilder builder = Json.createObjectBuilder();

		// JsonObjectBuilder.add rejects a null String value, so null fields are left out of the
		// object rather than written as JSON null.
		if (type != null) {
			builder.add(ConfigCheckerOutpuEnum.TYPE.getName(), type);
		}

		if (name != null) {
			builder.add(ConfigCheckerOutpuEnum.NAME.getName(), name);
		}

		if (revision != null) {
			builder.add(ConfigCheckerOutpuEnum.REVISION.getName(), revision);
		}

		if (owner != null) {
			builder.add(ConfigCheckerOutpuEnum.OWNER.getName(), owner);
		}

		if (pubStatus != null) {
			builder.add(ConfigCheckerOutpuEnum.PUBLICATION_STATUS.getName(), pubStatus);
		}

		if (physicalID != null) {
			builder.add(ConfigCheckerOutpuEnum.PID.getName(), physicalID);
		}

		return builder.build();
	}
}
