// Stand-in for the platform's lifecycle event log: one event (create, update, delete) on an object or an instance.
package com.lanvebex.i3dx.lwc;

public class LWCEvent {

	private final String physicalId;
	private final String logicalId;
	private final String majorId;
	private final String type;
	private final boolean isRelationship;
	private final String eventType;
	private final String attributeName;
	private String ownerId;
	private String instanceOf;
	private String derivedFromId;
	private String actionId;

	public LWCEvent(String physicalId, boolean isRelationship, String eventType, String attributeName) {
		this(physicalId, null, null, null, isRelationship, eventType, attributeName);
	}

	public LWCEvent(String physicalId, String logicalId, String majorId, String type, boolean isRelationship, String eventType,
			String attributeName) {
		this.physicalId = physicalId;
		this.logicalId = logicalId;
		this.majorId = majorId;
		this.type = type;
		this.isRelationship = isRelationship;
		this.eventType = eventType;
		this.attributeName = attributeName;
	}

	/** The reference that owns the instance. */
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	/** The reference the instance is an instance of. */
	public void setInstanceOf(String instanceOf) {
		this.instanceOf = instanceOf;
	}

	public void setDerivedFromId(String derivedFromId) {
		this.derivedFromId = derivedFromId;
	}

	/** The change action under which the event happened. */
	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	@Override
	public String toString() {
		return eventType + " " + (isRelationship ? "instance " : "object ") + physicalId
				+ (logicalId != null ? " logicalid=" + logicalId : "") + (majorId != null ? " majorid=" + majorId : "")
				+ (type != null ? " type=" + type : "") + (attributeName != null && !attributeName.isEmpty() ? " attribute=" + attributeName : "")
				+ (ownerId != null ? " owner=" + ownerId : "") + (instanceOf != null ? " instanceOf=" + instanceOf : "")
				+ (derivedFromId != null ? " derivedFrom=" + derivedFromId : "") + (actionId != null ? " action=" + actionId : "");
	}
}
