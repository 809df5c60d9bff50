package com.lanvebex.plm.config.expression.itf;

import java.util.List;

import matrix.db.Context;

/**
 * Interface implemented by a factory building an instance of {@link IConfigNavListOfChangeObjects}
 * 
 */
public interface IConfigNavListOfChangeObjectsFactoryItf {
    
    /**
     * Creates an instance of {@link IConfigNavListOfChangeObjects}<br>
     * @param context current context
     * @param objectIds list of object physical ids
     * @return an instance of {@link IConfigNavListOfChangeObjects}
     * @throws Exception
     */
    public IConfigNavListOfChangeObjects createListOfChangeObjects(Context context, List<String> objectIds) throws Exception;

    public IConfigNavListOfChangeObjects createEmptyListOfChangeObjects() throws Exception;
}
