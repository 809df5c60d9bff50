package com.lanvebex.vplm.config.appservices.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class ConfigTraceTest {

	static final String SETTINGS = "/resources/modeler/configuration/settingsServices/";
	static final String KEY = "CoreTraceTest";

	@Test
	void theSettingsSwitchTurnsTheTracesOnAndOff() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			assertTrue(TestServer.get(SETTINGS + "activateTraces").startsWith("200"));
			System.setErr(new PrintStream(log, true));
			assertTrue(ConfigTrace.areTracesOn(KEY));
			ConfigTrace.TraceIn(KEY, "outer");
			ConfigTrace.Trace(KEY, "traced while on");
			ConfigTrace.TraceOut(KEY);

			assertTrue(TestServer.get(SETTINGS + "deactivateTraces").startsWith("200"));
			assertFalse(ConfigTrace.areTracesOn(KEY));
			ConfigTrace.Trace(KEY, "traced while off");
		} finally {
			System.setErr(err);
			ConfigTrace.resetForceTrace();
		}
		String text = log.toString();
		// what is traced inside a method is indented one step under its entry
		Matcher in = Pattern.compile("(?s)ConfigTrace." + KEY + " - ( *)-> outer.*?ConfigTrace." + KEY + " - ( *)traced while on").matcher(text);
		assertTrue(in.find(), text);
		assertEquals(in.group(1).length() + 2, in.group(2).length(), text);
		assertFalse(text.contains("traced while off"), text);
	}
}
