package com.lanvebex.plm.config.as_stream.webservices.impl.builders;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.AttachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.DetachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.configurable.InAttachContext;
import com.lanvebex.plm.config.as_stream.itf.beans.inputs.configurable.InDettachContext;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable.IOFilterable;
import com.lanvebex.plm.config.as_stream.itf.enums.ContextType;
import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;
import com.lanvebex.plm.config.as_stream.webservices.impl.parsers.JsonBeanParser;
import com.lanvebex.plm.config.expression.exception.CfgException;

import java.util.List;
import java.util.Set;

/**
 * 
 * Builder of configuration management services arguments from web services arguments.
 *
 */
public class ConfigurableAsStreamArgsBuilder {
	
	/**
	 * Builds {@link AttachContextArgs} from {@link InAttachContext}. 
	 *
	 * @param input 
	 * 		The {@link InAttachContext} reference.
	 * @return 
	 * 		The {@link AttachContextArgs} built from the input. 
	 * @throws CfgException
	 * 		a functional error during treatment.
	 * @throws IllegalAccessException
	 * 		an illegal access exception.
	 */
	public static AttachContextArgs buildAttachContextArgs(InAttachContext input) throws CfgException, IllegalAccessException{
		// Called before any field is read, so a failing check stops the build before an args
		// object exists.
		input.checkNotNullInInput();
		String version = input.version;
		String contextPID = input.contextPID;
		ContextType contextType = input.contextType;
		
		AttachContextArgs attachContextArgs = new AttachContextArgs(version, contextPID, contextType);
		Set<Criterion> enableCriteria = input.enableCriteria;
		// A null set and an empty set both leave the args without enable criteria, so
		// addEnableCriteria never receives an empty set.
		if (enableCriteria != null && (!enableCriteria.isEmpty())){
			attachContextArgs.addEnableCriteria(enableCriteria);
		}
		ExportedConfigurable exportedConfigurable = input.configurable;
		// The configurable is optional on attach. When absent, setConfigurable is not called at
		// all, unlike detach, which always parses it.
		if (exportedConfigurable!=null){
			IConfigurable m_configurable = JsonBeanParser.parseConfigurable(exportedConfigurable);
			attachContextArgs.setConfigurable(m_configurable);
		}
		String modelPIDForMVAsContext = input.modelPIDForMVAsContext;
		// Only null is skipped; an empty string is still forwarded.
		if (modelPIDForMVAsContext != null){
			attachContextArgs.setModelPIDForMVAsContext(modelPIDForMVAsContext);
		}
		return attachContextArgs;
	}
	
	/**
	 * Builds {@link DetachContextArgs} from {@link InDettachContext}.
	 *
	 * @param input 
	 * 		the {@link InDettachContext} reference.
	 * @return 
	 * 		the {@link DetachContextArgs} built from the input.
	 * @throws CfgException
	 * 		a functional error during treatment.
	 * @throws IllegalAccessException
	 * 		an illegal access exception.
	 */
	public static DetachContextArgs buildDettachContextArgs(InDettachContext input) throws CfgException, IllegalAccessException{
		input.checkNotNullInInput();
		String version = input.version;
		String contextPID = input.contextPID;
		ExportedConfigurable exportedConfigurable = input.configurable;
	
		// Parsed without a null guard, in contrast with attach.
		IConfigurable m_configurable	= JsonBeanParser.parseConfigurable(exportedConfigurable);
		List<IOFilterable> inFilterables = input.filterables;
		// Filterables are parsed into the configurable built just above, so this must follow it. A
		// null list skips the step.
		if (inFilterables != null){
			JsonBeanParser.parseForFilterables(inFilterables, m_configurable);
		}
		// The filterables list itself is not given to the args; only the configurable they were
		// parsed against is.
		return new DetachContextArgs(version, contextPID, m_configurable);
	}
}
