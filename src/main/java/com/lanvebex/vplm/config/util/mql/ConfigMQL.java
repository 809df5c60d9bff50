package com.lanvebex.vplm.config.util.mql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Builds MQL commands step by step (print, modify, delete, temp query) and runs them on the
 * kernel. Every value goes in as a $n parameter. A failing command raises an unchecked
 * ConfigMQL.MQLException.
 */
public class ConfigMQL {

	/** A failed MQL command. */
	public static class MQLException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public MQLException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private final Context context;
	private final boolean traced;
	private String traceKey = "ConfigMQL";

	private ConfigMQL(Context context, boolean traced) {
		this.context = context;
		this.traced = traced;
	}

	public static ConfigMQL getMQL(Context context) {
		return new ConfigMQL(context, false);
	}

	/** traced: each command and its result go to the traces of the trace key. */
	public static ConfigMQL getMQL(Context context, boolean traced) {
		return new ConfigMQL(context, traced);
	}

	public ConfigMQL setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}

	private static String admin(String kind) {
		return "businessobject".equals(kind) ? "bus" : kind;
	}

	public Command print(String kind, String id) {
		return new Command("print " + admin(kind)).arg(id);
	}

	public Command printBus(String id) {
		return print("bus", id);
	}

	public Command printConnection(String id) {
		return print("connection", id);
	}

	public Command modify(String kind, String id) {
		return new Command("modify " + admin(kind)).arg(id);
	}

	public Command modifyBus(String id) {
		return modify("bus", id);
	}

	public Command modifyConnection(String id) {
		return modify("connection", id);
	}

	public Command deleteBus(String id) {
		return new Command("delete bus").arg(id);
	}

	public Command deleteConnection(String id) {
		return new Command("delete connection").arg(id);
	}

	public Command tempQueryBus(String type, String name, String revision) {
		return new Command("temp query bus").arg(type).arg(name).arg(revision);
	}

	/** Switches the triggers off for the session. */
	public void triggerOff() {
		new Command("trigger off").exec();
	}

	/** Switches the triggers back on for the session. */
	public void triggerOn() {
		new Command("trigger on").exec();
	}

	/** One command being built. */
	public class Command {
		private final StringBuilder command;
		private final List<String> args = new ArrayList<String>();
		private boolean selecting = false;

		private Command(String start) {
			command = new StringBuilder(start);
		}

		private Command arg(String value) {
			args.add(value);
			command.append(" $").append(args.size());
			return this;
		}

		private Command keyword(String word) {
			command.append(' ').append(word);
			return this;
		}

		public Command where(String where) {
			return keyword("where").arg(where);
		}

		/** Starts the selects; the select methods below add to them. */
		public Command select() {
			if (!selecting) {
				keyword("select");
				selecting = true;
			}
			return this;
		}

		public Command select(String... selects) {
			select();
			for (String s : selects)
				arg(s);
			return this;
		}

		public Command selectExists() {
			return select("exists");
		}

		public Command selectId() {
			return select("id");
		}

		public Command selectTNR() {
			return select("type", "name", "revision");
		}

		/** from[VPLMrel/PLMConnection/V_Owner] followed by the given select. */
		public Command fromV_OwnerRel(String select) {
			return select("from[VPLMrel/PLMConnection/V_Owner]" + select);
		}

		public Command from(String relationship, String select) {
			return select("from[" + relationship + "]" + select);
		}

		public Command paths(String pathType, String select) {
			return select("paths[" + pathType + "]" + select);
		}

		public Command dump() {
			return keyword("dump");
		}

		public Command dump(String separator) {
			return keyword("dump").arg(separator);
		}

		public Command dumpPipe() {
			return dump("|");
		}

		/** Removes an admin item (interface ...) of that name. */
		public Command remove(String what, String name) {
			return keyword("remove").keyword(what).arg(name);
		}

		/** Sets the given attributes. */
		public Command attribute(Map<String, String> values) {
			for (Map.Entry<String, String> value : values.entrySet())
				arg(value.getKey()).arg(value.getValue());
			return this;
		}

		/** Runs the command and returns its output. */
		public String exec() {
			String cmd = command.toString();
			String[] a = args.toArray(new String[0]);
			if (traced)
				ConfigTrace.Trace(traceKey, "MQL : " + cmd + " " + args);
			try {
				String result = MQLCommand.exec(context, cmd, a).trim();
				if (traced)
					ConfigTrace.Trace(traceKey, "MQL result : " + result);
				return result;
			} catch (MatrixException e) {
				ConfigTrace.Trace(traceKey, "MQL failed : " + cmd + " " + args + " : " + e.getMessage());
				throw new MQLException(e.getMessage(), e);
			}
		}

		private String separator() {
			int i = command.lastIndexOf(" dump $");
			return i < 0 ? null : args.get(Integer.parseInt(command.substring(i + 7).trim().split(" ")[0]) - 1);
		}

		/** The output split on the dump separator and on lines, empty values left out. */
		public String[] execArray() {
			String result = exec();
			if (result.isEmpty())
				return new String[0];
			String sep = separator();
			List<String> values = new ArrayList<String>();
			for (String line : result.split("\n")) {
				for (String v : sep == null ? new String[] { line } : line.split(java.util.regex.Pattern.quote(sep), -1))
					if (!v.isEmpty())
						values.add(v);
			}
			return values.toArray(new String[0]);
		}

		public List<String> execList() {
			return new ArrayList<String>(Arrays.asList(execArray()));
		}

		public Set<String> execSet() {
			return new LinkedHashSet<String>(Arrays.asList(execArray()));
		}

		/** The output read as a boolean (TRUE / true). */
		public boolean execBool() {
			return Boolean.parseBoolean(exec());
		}
	}
}
