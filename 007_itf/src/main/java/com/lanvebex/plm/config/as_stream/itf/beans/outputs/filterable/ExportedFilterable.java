/*
 * Versioned wrapper around one ExportedEffectivity; toString nests the effectivity's own toString,
 * so its couples print too.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.outputs.filterable;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExportedFilterable {

	public String              version ;

	public ExportedEffectivity effectivity ;

	@Override
	public String toString() {
		return "ExportedFilterable [version=" + version + ", effectivity=" + effectivity + "]" ;

	}

}
