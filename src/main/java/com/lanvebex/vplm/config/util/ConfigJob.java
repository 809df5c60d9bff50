package com.lanvebex.vplm.config.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

/**
 * A background job: runs the method of a program (a class of that name with a public method
 * (Context, Map) of that name) with the given arguments, in a thread and a session of its own
 * (for the caller's user), as the caller goes on with its own context.
 */
public class ConfigJob {

	private static final String strTraceKey = "ConfigJob";
	private static final AtomicInteger counter = new AtomicInteger();

	private final String programName;
	private final String methodName;
	private final Map<String, Object> args;
	private String title;
	private String description;

	public ConfigJob(String programName, String methodName, Map<String, Object> args) {
		this.programName = programName;
		this.methodName = methodName;
		this.args = args;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** Starts the job and returns its name; fails when the program or its method is not found. */
	public String run(Context context) throws Exception {
		Class<?> program = Class.forName(programName);
		Method method = program.getMethod(methodName, Context.class, Map.class);
		Object instance = program.getDeclaredConstructor().newInstance();
		String jobName = (title == null ? programName : title) + "-" + counter.incrementAndGet();
		ConfigTrace.Trace(strTraceKey, "Starting job " + jobName + " : " + description);
		Context jobContext = new Context(context.getUser());
		Thread job = new Thread(() -> {
			try {
				method.invoke(instance, jobContext, args);
				ConfigTrace.Trace(strTraceKey, "Job " + jobName + " done");
			} catch (Exception e) {
				ConfigTrace.Trace(strTraceKey, "Job " + jobName + " failed : " + e);
			}
		}, jobName);
		job.start();
		return jobName;
	}
}
