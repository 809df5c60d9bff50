// Stand-in for the platform's change module: a handle on a connection (an instance) that a change deals with.
package com.lanvebex.enovia.changecommon.interfaces;

public interface IRelationshipHandler {

	String getPhysicalId();
}
