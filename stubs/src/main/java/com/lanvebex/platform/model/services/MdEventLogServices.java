// Stand-in for the platform's modeler event log: logs creation and update events of connections through the light-weight event log.
package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;

import matrix.db.Context;

public class MdEventLogServices {

	private static final String EVENT_CREATE = "Create";
	private static final String EVENT_UPDATE = "Update";

	/** Logs the creation of a connection from "from" to "to", derived from derivedFrom. */
	public static void logCreateEvent(Context context, String message, INavBusConnection created, INavBus from, INavBus to,
			INavBusConnection derivedFrom, boolean valid, Hashtable<String, Object> params) throws Exception {
		String pid = created.getOxid().getPhysicalid();
		String derivedPid = derivedFrom == null ? pid : derivedFrom.getOxid().getPhysicalid();
		LWCEvent event = new LWCEvent(pid, derivedPid, pid, created.getOxid().getType(), valid, EVENT_CREATE, message);
		event.setDerivedFromId(derivedPid);
		log(context, event, from, to);
	}

	/** Logs an update of a connection from "from" to "to". */
	public static void logUpdateEvent(Context context, String message, INavBusConnection updated, INavBus from, INavBus to,
			boolean valid, Hashtable<String, Object> params) throws Exception {
		String pid = updated.getOxid().getPhysicalid();
		log(context, new LWCEvent(pid, pid, pid, updated.getOxid().getType(), valid, EVENT_UPDATE, message), from, to);
	}

	private static void log(Context context, LWCEvent event, INavBus from, INavBus to) throws Exception {
		event.setOwnerId(from.getOxid().getPhysicalid());
		event.setInstanceOf(to.getOxid().getPhysicalid());
		List<LWCEvent> events = new ArrayList<LWCEvent>();
		events.add(event);
		LWCServices.logEvents(context, events);
	}
}
