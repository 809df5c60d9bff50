package com.lanvebex.vplm.config.services;

/**
 * What happens to the dependency between an instance and one criterion of its effectivity when the
 * effectivity changes: the criterion is new (toCreate), no longer used (toDelete) or used before
 * and after (unchanged).
 */
public enum ConfigPartialLoaderCriteriaStatus {
	unchanged, toCreate, toDelete
}
