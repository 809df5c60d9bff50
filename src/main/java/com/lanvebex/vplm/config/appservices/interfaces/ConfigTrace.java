/*
 * Writes indented entry, exit and message traces to SLF4J loggers named "ConfigTrace." plus a
 * trace key, either through static calls or through an AutoCloseable session whose creation traces
 * entry into the calling method and whose close traces the exit. A trace is written when a
 * JVM-wide forced flag is set, and then at info level, or else when that key's logger has debug
 * enabled. A per-thread depth counter sets the indentation: each entry raises it and each exit
 * lowers it. Entry and exit calls must therefore be paired on the same thread.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import matrix.db.Context;

/**
 * Traces of the configuration services, per trace key (one logger "ConfigTrace.<key>" each).
 * Traces are written when they are forced on (settings web service activateTraces, cleared by
 * deactivateTraces) or when the key's logger is enabled at debug level.
 * An instance (getInstance) is a trace session: it traces the entry of the calling method when
 * created and its exit when closed (try-with-resources).
 */
public class ConfigTrace implements AutoCloseable {

	/**
	 * Also the logger name prefix: getInstance() logs to "ConfigTrace.ConfigTrace", and a null key
	 * logs to "ConfigTrace.".
	 */
	private static final String DEFAULT_KEY = "ConfigTrace";

	/** switched on by activateTraces, off by deactivateTraces; shared by all sessions */
	private static final AtomicBoolean forced = new AtomicBoolean(false);

	/** call depth per thread, to indent the traces */
	private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	private final String traceKey;
	/**
	 * Caller name captured at creation and reused by traceBoolAndReturn.
	 */
	private final String method;

	private ConfigTrace(String traceKey, String method) {
		this.traceKey = traceKey;
		this.method = method;
		// Entry is traced here, so each instance must be closed on its creating thread to bring
		// that thread's depth back down.
		TraceIn(traceKey, method);
	}

	public static ConfigTrace getInstance() {
		return new ConfigTrace(DEFAULT_KEY, callerName());
	}

	public static ConfigTrace getInstance(String traceKey) {
		return new ConfigTrace(traceKey, callerName());
	}

	private static String callerName() {
		// skip(2) drops callerName and the public method that called it, leaving their caller: for
		// a.b.Foo.run calling getInstance this gives "Foo.run". Nested classes keep their "$"
		// part, and a stack too short gives "".
		return StackWalker.getInstance().walk(frames -> frames.skip(2).findFirst()
				.map(f -> f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1) + "." + f.getMethodName())
				.orElse(""));
	}

	@Override
	public void close() {
		TraceOut(traceKey);
	}

	// ---------------------------------------------------------------- switches

	public static void forceTrace() {
		forced.set(true);
	}

	public static void resetForceTrace() {
		forced.set(false);
	}

	public static boolean areTracesOn(String traceKey) {
		// When forced is set, the logger level is not checked here.
		return forced.get() || logger(traceKey).isDebugEnabled();
	}

	private static Logger logger(String traceKey) {
		return LoggerFactory.getLogger(DEFAULT_KEY + "." + (traceKey == null ? "" : traceKey));
	}

	private static void write(String traceKey, String message, Throwable t) {
		if (!areTracesOn(traceKey))
			return;
		// Two spaces per depth level: at depth 3 the line gets six leading spaces.
		char[] indent = new char[Math.max(0, depth.get()[0]) * 2];
		Arrays.fill(indent, ' ');
		String line = new String(indent) + message;
		Logger log = logger(traceKey);
		// Forced traces go out at info, so they show without changing logger levels; otherwise at
		// debug, the level that turned them on.
		if (forced.get())
			log.info(line, t);
		else
			log.debug(line, t);
	}

	// ---------------------------------------------------------------- static traces

	public static void TraceIn(String traceKey) {
		TraceIn(traceKey, callerName());
	}

	public static void TraceIn(String traceKey, String method) {
		// Written before the increment, so an entry line sits at its caller's indentation and the
		// lines nested under it sit one level deeper.
		write(traceKey, "-> " + method, null);
		depth.get()[0]++;
	}

	public static void TraceIn(String traceKey, String className, String method) {
		// Class and method names are joined as given, with no separator added.
		TraceIn(traceKey, className + method);
	}

	public static void TraceOut(String traceKey) {
		int[] d = depth.get();
		// Decremented before writing, so "<-" lines up with its matching "->"; the check keeps an
		// unmatched exit from driving the depth below zero.
		if (d[0] > 0)
			d[0]--;
		write(traceKey, "<-", null);
	}

	public static void Trace(String traceKey, String message) {
		write(traceKey, message, null);
	}

	public static void Trace(String traceKey, Throwable t) {
		write(traceKey, "ERROR : " + t, t);
	}

	public static void TraceUserDetails(String traceKey, Context context) {
		// The traces-on test comes first, so context.getUser() is not called when nothing would be
		// written.
		if (areTracesOn(traceKey) && context != null)
			write(traceKey, "User : " + context.getUser(), null);
	}

	public static void StackTrace(String traceKey, int nbFrames) {
		if (!areTracesOn(traceKey))
			return;
		StackWalker.getInstance().walk(frames -> {
			// skip(1) drops StackTrace's own frame; nbFrames caps the rest, and each frame is
			// written as its own line.
			frames.skip(1).limit(nbFrames).forEach(f -> write(traceKey, "    at " + f, null));
			return null;
		});
	}

	public static void ThrowException(String traceKey, Exception e) throws Exception {
		Trace(traceKey, e);
		throw e;
	}

	public static void ThrowException(String traceKey, String message, Exception e) throws Exception {
		// Message and exception text are concatenated with no separator, and the same exception is
		// rethrown unchanged.
		Trace(traceKey, message + e.getMessage());
		throw e;
	}

	public static String convertMsToString(long ms) {
		// Hours are not wrapped: 3723004 ms gives 1 h, 2 min, 3 s and 4 ms, "01:02:03.004".
		long h = ms / 3600000, m = (ms / 60000) % 60, s = (ms / 1000) % 60;
		return String.format("%02d:%02d:%02d.%03d", h, m, s, ms % 1000);
	}

	// ---------------------------------------------------------------- session traces

	/** Traces the message and returns it. */
	public String trace(String message) {
		Trace(traceKey, message);
		// Returned so the call can wrap a value inline.
		return message;
	}

	public void trace(Throwable t) {
		Trace(traceKey, t);
	}

	public void trace(String message, Throwable t) {
		write(traceKey, message, t);
	}

	public void printStackTrace() {
		// StackTrace skips only its own frame, so this method's frame is the first line printed.
		StackTrace(traceKey, Integer.MAX_VALUE);
	}

	public void throwException(Exception e) throws Exception {
		ThrowException(traceKey, e);
	}

	public void throwException(String message, Exception e) throws Exception {
		// Unlike the static two-argument ThrowException, only the message is traced, not the
		// exception's text.
		Trace(traceKey, message);
		throw e;
	}

	public boolean traceBoolAndReturn(boolean value) {
		Trace(traceKey, method + " returns " + value);
		return value;
	}

	public String traceFormat(String format, Object... args) {
		// Formatting runs even when traces are off, since the result is also returned.
		String msg = String.format(format, args);
		Trace(traceKey, msg);
		return msg;
	}

	public void traceIfNotEmpty(String message, Collection<?> values) {
		// A null or empty collection writes nothing.
		if (values != null && !values.isEmpty())
			Trace(traceKey, message + " " + values);
	}

	public void traceMQL(String command, String[] params) {
		// A null params array traces only the command.
		Trace(traceKey, "MQL : " + command + (params == null ? "" : " " + Arrays.toString(params)));
	}

	public void traceMap(Map<String, ?> map) {
		// One line per entry, each indented two extra spaces; a null map writes nothing.
		if (map != null)
			map.forEach((k, v) -> Trace(traceKey, "  " + k + " = " + v));
	}
}
