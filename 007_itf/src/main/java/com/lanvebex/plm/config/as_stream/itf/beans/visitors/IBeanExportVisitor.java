package com.lanvebex.plm.config.as_stream.itf.beans.visitors;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.ExportedFilterable;

/**
 * Object in charge of generating the exported output from the internal object representations
 */
public interface IBeanExportVisitor 
{	
	/**
	 * Generates the {@link ExportedConfigurable} from the {@link IConfigurable}
	 * 
	 * @param inConfigurable the configurable to export
	 * @return the exported configurable
	 */
	ExportedConfigurable visitConfigurable(IConfigurable inConfigurable);
	
	/**
	 * Generates the {@link ExportedFilterable} from the {@link IFilterable}
	 * @param inFilterable the filterable to export
	 * @return the exported filterable
	 */
	ExportedFilterable visitFilterable(IFilterable inFilterable);
}
