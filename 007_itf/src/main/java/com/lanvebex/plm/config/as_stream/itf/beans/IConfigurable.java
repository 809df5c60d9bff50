/*
 * Declares the bean view of a configured object: its version, context type, enabled criteria,
 * filterables and context PIDs, plus operations that attach or detach contexts and append
 * filterables. Extending IBeanExportable lets it be exported through a visitor.
 */
package com.lanvebex.plm.config.as_stream.itf.beans;

import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.AttachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.enums.ContextType;
import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;
import com.lanvebex.plm.config.expression.exception.CfgException;

import java.util.List;
import java.util.Set;

/**
 * Interface providing access to the bean of a filtered object
 */
public interface IConfigurable extends IBeanExportable {
    public  String getVersion();

    public ContextType getContextType();

    public Set<Criterion> getEnabledCriteria();

    public List<IFilterable> getFilterables();

    public Set<String> getContextPIDs();

    /**
     * Receives all data for the attachment in one AttachContextArgs bundle.
     */
    public void attachMoreContexts(AttachContextArgs ctxtArgs) throws CfgException;

    public boolean detachContextPIDs(Set<String> contextPIDsToDetach) throws CfgException;

    public void addFilterables(List<IFilterable> aListOfFilterables);

}
