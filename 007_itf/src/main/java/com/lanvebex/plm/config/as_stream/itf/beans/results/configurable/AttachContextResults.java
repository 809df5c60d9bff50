/*
 * Wraps one IConfigurable passed to the constructor; there is no setter, so the getter returns
 * that same reference.
 */
package com.lanvebex.plm.config.as_stream.itf.beans.results.configurable;

import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;

public class AttachContextResults {

	private IConfigurable configurable ;

	public AttachContextResults(final IConfigurable configurable) {
		this.configurable = configurable ;
	}

	public IConfigurable getConfigurable() {
		return this.configurable ;
	}
}
