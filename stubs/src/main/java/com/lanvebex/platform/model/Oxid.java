// Stand-in for the platform's modeler identification services: the identifier of a kernel item (physical id, type, kind).
package com.lanvebex.platform.model;

public class Oxid {

	private final String physicalid;
	private final String type;
	private final BaseKind kind;

	public Oxid(String physicalid, String type, BaseKind kind) {
		this.physicalid = physicalid;
		this.type = type;
		this.kind = kind;
	}

	public String getPhysicalid() {
		return physicalid;
	}

	public String getType() {
		return type;
	}

	public BaseKind getKind() {
		return kind;
	}

	@Override
	public String toString() {
		return kind + ":" + type + ":" + physicalid;
	}
}
