package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Leaving ends the process, so it runs in a JVM of its own (LeavingRun), and this test reads what
 * that process did before it ended.
 */
public class LeavingTest {

	@Test
	public void leavingStoresThePreferencesClearsTheFilesAndEndsTheProcess() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process run = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Djava.security.manager=allow",
				"-Drobolectric.usePreinstrumentedJars=false", "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"org.junit.runner.JUnitCore", LeavingRun.class.getName()).redirectErrorStream(true).start();
		String output = new String(run.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(output, 0, run.waitFor());
		assertTrue(output, output.contains("LEFT status=0 hintOn=false moves=7 cache=false tmp=false sounds=released"));
		assertFalse(output, output.contains("OK (1 test)"));
	}
}
