/*
 * Adds an isFilterable flag, which defaults to "YES", to the effectivity result holder.
 */
package com.lanvebex.plm.config.webservices.utils;

public class PublicJsonOutputUtil extends JsonOutputUtil {

	private String		isFilterable			= "YES";

	public String getIsFilterable() {
		return isFilterable;
	}

	public void setIsFilterable(String isFilter) {
		isFilterable = isFilter;
	}

}
