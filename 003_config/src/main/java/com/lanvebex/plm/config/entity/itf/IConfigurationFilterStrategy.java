/*
 * Declares four operations on a configuration filter, each taking a matrix database Context and
 * able to throw any Exception: filling it from a selected business object, building its
 * expression, reflecting changes and deleting it.
 */
package com.lanvebex.plm.config.entity.itf;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

public interface IConfigurationFilterStrategy {

    public void enrichConfigurationFilterDataFromBO(Context context,
    		BusinessObjectWithSelect bows) throws Exception;

    public String getFilterExpression(Context context)throws Exception;

    void reflectChanges(Context context) throws Exception;

    void deleteConfigurationFilter(Context context) throws Exception;

}
