package com.lanvebex.vplm.config.services;

/**
 * One criterion used by the effectivity of an instance, with what becomes of it (see
 * ConfigPartialLoaderCriteriaStatus). Equal when the physical id is the same.
 */
public class ConfigPartialLoaderCriteriaData {

	public String physicalID = null;
	public ConfigPartialLoaderCriteriaStatus status = ConfigPartialLoaderCriteriaStatus.unchanged;

	public ConfigPartialLoaderCriteriaData(String iPhysicalID, ConfigPartialLoaderCriteriaStatus iStatus) {
		this.physicalID = iPhysicalID;
		this.status = iStatus;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConfigPartialLoaderCriteriaData
				&& java.util.Objects.equals(physicalID, ((ConfigPartialLoaderCriteriaData) obj).physicalID);
	}

	@Override
	public int hashCode() {
		return physicalID == null ? 0 : physicalID.hashCode();
	}

	@Override
	public String toString() {
		return physicalID + " (" + status + ")";
	}
}
