package com.valvivia.healthcheck.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tomcat.CatalinaStandIn;

/**
 * Runs Capcher.main against the stubs/ Tomcat stand-in, started in this JVM
 */
public class CapcherTest {

	/**
	 * This is set once in startTomcat and read by config, so every test's config points at the
	 * same JMX port.
	 */
	private static int port;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startTomcat() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		CatalinaStandIn.start(port, "monitor", "secret");
	}

	@After
	public void clearProperties() {
		// Clearing every property a test may set keeps a was.type or output.file from one test out
		// of the next.
		for (String key : new String[] { "capcher.config.file", "capcher.result.file", "output.file", "was.type" }) {
			System.clearProperty(key);
		}
	}

	private File config(String password) throws Exception {
		String dir = tmp.getRoot().getPath();
		File config = tmp.newFile();
		// Each of datasource, context and directory lists one entry that exists and one that does
		// not: jdbc/app against jdbc/none, /app against /none, and the temp folder against its
		// none subfolder. This lets the tests check how a missing one is reported.
		FileUtils.writeStringToFile(config, "{\"hosts\": {\"host_name\": \"testhost\", \"host_ip\": \"127.0.0.1\", "
				+ "\"was_type\": \"catalina\", \"instances\": [{\"server_name\": \"standin\", \"jmx_ip\": \"localhost\", "
				+ "\"jmx_port\": \"" + port + "\", \"jmx_username\": \"monitor\", \"jmx_password\": \"" + password + "\", "
				+ "\"datasource\": [\"jdbc/app\", \"jdbc/none\"], \"context\": [\"/app\", \"/none\"], "
				+ "\"directory\": [\"" + dir + "\", \"" + dir + "/none\"]}]}}", StandardCharsets.UTF_8);
		return config;
	}

	/**
	 * Main runs in this same JVM, so the properties set here are exactly what it reads.
	 */
	private void run(File config, File result) {
		System.setProperty("capcher.config.file", config.getPath());
		System.setProperty("capcher.result.file", result.getPath());
		Capcher.main(new String[0]);
	}

	private Set<String> names(JsonNode list, String key) {
		Set<String> names = new HashSet<String>();
		list.forEach(entry -> names.add(entry.get(key).asText()));
		return names;
	}

	@Test
	public void reportHoldsEachFigureOfTheInstance() throws Exception {
		File result = new File(tmp.getRoot(), "report.json");
		run(config("secret"), result);

		JsonNode report = new ObjectMapper().readTree(result);
		assertEquals("testhost", report.get("host_name").asText());
		assertEquals("catalina", report.get("was_type").asText());
		// The pattern is a four-digit year, then two-digit month and day, a space, and hours,
		// minutes and seconds joined by colons.
		assertTrue(report.get("date").asText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The OS text starts with the enum name, then os.name in parentheses and a space, for
		// example "LINUX(Linux) ".
		assertTrue(report.get("os").asText().startsWith(SystemUtil.getOs() + "(" + System.getProperty("os.name") + ") "));

		JsonNode instance = report.get("hosts").get(0);
		assertEquals("standin", instance.get("intance_name").asText());
		assertEquals("200", instance.get("threads").get(0).get("maxThreads").asText());
		assertEquals("HeapMemoryUsage", instance.get("memory").get(0).get("name").asText());
		assertEquals("NonHeapMemoryUsage", instance.get("memory").get(1).get("name").asText());
		assertTrue(instance.get("memory").get(0).get("used").asLong() > 0);
		assertEquals("8", instance.get("datasource").get(0).get("maxTotal").asText());
		// A datasource that is not found keeps only its name field. The /none context, by
		// contrast, leaves no session entry, hence the single session below.
		assertEquals("{\"name\":\"jdbc/none\"}", instance.get("datasource").get(1).toString());
		assertEquals(1, instance.get("session").size());
		assertEquals("0", instance.get("session").get(0).get("activeSessions").asText());
		assertEquals(ManagementFactory.getGarbageCollectorMXBeans().stream().map(bean -> bean.getName()).collect(Collectors.toSet()),
				names(instance.get("garbagecollector"), "name"));
		assertEquals(ManagementFactory.getMemoryPoolMXBeans().stream().map(bean -> bean.getName()).collect(Collectors.toSet()),
				names(instance.get("memory_pool"), "domain"));

		JsonNode properties = instance.get("properties");
		assertTrue(properties.get("catalina.serverInfo").asText().startsWith("Apache Tomcat/"));
		assertEquals(System.getProperty("java.specification.version"), properties.get("java.specification.version").asText());

		// The missing none subfolder yields no entry, so only the temp folder appears.
		assertEquals(1, instance.get("diskusage").size());
		assertEquals(tmp.getRoot().getPath(), instance.get("diskusage").get(0).get("name").asText());
	}

	@Test
	public void outputFileTakesTheReportAndAnOlderOneIsMovedAside() throws Exception {
		// ../result is wiped first so that exactly one moved-aside file can be counted afterwards.
		File results = new File("../result");
		FileUtils.deleteDirectory(results);
		File output = tmp.newFile("output.json");
		FileUtils.writeStringToFile(output, "old", StandardCharsets.UTF_8);
		File result = new File(tmp.getRoot(), "report.json");
		System.setProperty("output.file", output.getPath());
		run(config("secret"), result);

		// With output.file set, the report goes there and report.json is not created.
		assertFalse(result.exists());
		assertEquals("testhost", new ObjectMapper().readTree(output).get("host_name").asText());
		File[] moved = results.listFiles((dir, name) -> name.matches("output\\.\\d+\\.json"));
		assertEquals(1, moved.length);
		assertEquals("old", FileUtils.readFileToString(moved[0], StandardCharsets.UTF_8));
	}

	@Test
	public void anotherContainerWritesNothingAndAWrongPasswordLeavesTheInstanceItsNameAlone() throws Exception {
		File result = new File(tmp.getRoot(), "report.json");
		// was.type set to other overrides the config's catalina, and no report file is written.
		System.setProperty("was.type", "other");
		run(config("secret"), result);
		assertFalse(result.exists());
		// The property is cleared so the second run uses catalina from the config again.
		System.clearProperty("was.type");
		run(config("wrong"), result);
		assertEquals("[{\"intance_name\":\"standin\"}]", new ObjectMapper().readTree(result).get("hosts").toString());
	}
}
