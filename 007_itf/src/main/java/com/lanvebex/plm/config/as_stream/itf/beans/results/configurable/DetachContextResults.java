/*
 * Wraps an Optional IConfigurable set at construction; the getter returns that same Optional, so
 * callers test presence rather than null.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.results.configurable;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;

import java.util.Optional;

public class DetachContextResults {

	private Optional<IConfigurable> optConfigurable ;

	public DetachContextResults(Optional<IConfigurable> optConfigurable) {
		this.optConfigurable = optConfigurable ;
	}

	public Optional<IConfigurable> getOptionalConfigurable() {
		return this.optConfigurable ;
	}

}
