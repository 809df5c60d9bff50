package com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanvebex.plm.config.as_stream.itf.enums.ContextType;
import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * enabledCriteria starts as an empty set. NON_NULL therefore still writes it as an empty array
 * unless it is set to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExportedConfigurable {

	public String version ;

	public ContextType contextType ;

	/**
	 *The passed context are converted to a List of object and the list is ordered by the cfgContextIndex
	 */
	public List<String> contextPIDs ;

	/**
	 *Specify which kind of expression are managed for this contexts
	 */
	public Set<Criterion> enabledCriteria = new HashSet<>();

	@Override
	public String toString() {
		// Lists and sets print through their own toString, and null fields print as "null".
		return "ExportedConfigurable [version=" + version + ", contextType=" + contextType + ", contextPIDs=" + contextPIDs + ", enabledCriteria=" + enabledCriteria + "]" ;
	}

}
