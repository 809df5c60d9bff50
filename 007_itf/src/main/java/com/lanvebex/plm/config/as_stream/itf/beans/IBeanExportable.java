package com.lanvebex.plm.config.as_stream.itf.beans;

import com.lanvebex.plm.config.as_stream.itf.beans.visitors.IBeanExportVisitor;

/**
 * An interface that can be exported by class following the visitor pattern.
 */
public interface IBeanExportable {

    /**
     * Method allowed to export the bean.
     * 
     * @param visitor
     *            :the visitor using the export services
     * @param classToBuild
     *            :the class of the exported bean
     * @return An export of this bean.
     */
    public <T> T export(IBeanExportVisitor visitor, Class<T> classToBuild);
}
