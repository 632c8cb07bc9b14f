/*
 * Reads a JSON host config, connects over JMX to each listed instance, and gathers thread pool,
 * heap, datasource, session, garbage collector, memory pool, runtime and disk usage figures into
 * ordered maps that are written as pretty-printed JSON to the result file. capcher drives the
 * flow: it calls Connect per instance, hands the open MBeanServerConnection to each *_map helper,
 * and closes it after the last read. Most helpers print and swallow their own exceptions, so a
 * failed MBean read drops entries or keys rather than ending the run. The static now timestamp is
 * shared by the report date and the backup file name.
 */
package com.valvivia.healthcheck.parser;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.TabularDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * <pre>
* com.valvivia.healthcheck.parser 
*    |_ CatalinaCapcher.java
*    
* </pre>
 * 
 * @see : com.valvivia.healthcheck.parser.CatalinaCapcher
 */
public class CatalinaCapcher {

	private static Logger log = Logger.getLogger(CatalinaCapcher.class);
	/**
	 * Set once when the class loads, so every capcher call in one JVM reports the same date and
	 * backup suffix.
	 */
	private static Date now = new Date();
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * capcher 
	 * 
	 * @param Config_File
	 * @param Result_file
	 */
	public static void capcher(String Config_File, String Result_file) {

		LinkedHashMap<String, Object> report_map = new LinkedHashMap<String, Object>();
		File file = new File(Config_File);

		try {

			byte[] JsonData = FileUtils.readFileToByteArray(file);
			ObjectMapper mapper = new ObjectMapper();
			// The config must hold a top-level hosts object with host_name, host_ip, was_type and
			// an instances array; a missing hosts or instances value throws NullPointerException
			// into the outer catch, and no result file is written.
			LinkedHashMap<String, Object> json_map = mapper.readValue(JsonData, LinkedHashMap.class);
			LinkedHashMap<String, Object> host_map = (LinkedHashMap<String, Object>) json_map.get("hosts");
			ArrayList<LinkedHashMap> instance_list = (ArrayList<LinkedHashMap>) host_map.get("instances");
			report_map.put("host_name", host_map.get("host_name"));
			report_map.put("host_ip", host_map.get("host_ip"));		
			report_map.put("was_type", host_map.get("was_type"));
			report_map.put("date", format.format(now));
			report_map.put("os", SystemUtil.getOs() +"("+SystemUtil.getOs().getName()+") " + SystemUtil.getOs().getVersion());

			ArrayList<Object> instance_result = new ArrayList<Object>();

			for (LinkedHashMap instance : instance_list) {
				LinkedHashMap<String, Object> host_result = new LinkedHashMap<String, Object>();
				host_result.put("intance_name", instance.get("server_name"));

				// The casts require jmx_port and the other JMX values to be JSON strings; a
				// numeric port throws ClassCastException and ends the whole run.
				String ip = (String) instance.get("jmx_ip");
				String port = (String) instance.get("jmx_port");
				String username = (String) instance.get("jmx_username");
				String password = (String) instance.get("jmx_password");

				JMXConnector connect = Connect(ip, port, username, password);
				// An unreachable instance still gets an entry holding only its name, so the report
				// lists every configured instance.
				if (connect == null) {
					instance_result.add(host_result);
					continue;
				}
				MBeanServerConnection mbsc = connect.getMBeanServerConnection();

				ArrayList<Object> thread_map = thread_map(mbsc);
				host_result.put("threads", thread_map);
				log.info(thread_map);

				ArrayList<Object> memory_map = memory_map(mbsc);
				host_result.put("memory", memory_map);
				log.info(memory_map);

				// The datasource, context and directory lists must be present, because a null list
				// makes the helper's for loop throw, and the outer catch then ends the run for all
				// remaining instances.
				ArrayList<String> datasources = (ArrayList<String>) instance.get("datasource");
				ArrayList<Object> db_map = datasource_map(mbsc, datasources);
				host_result.put("datasource", db_map);
				log.info(db_map);

				ArrayList<String> contexts = (ArrayList<String>) instance.get("context");
				ArrayList<Object> session_map = session_map(mbsc, contexts);
				host_result.put("session", session_map);
				log.info(session_map);

				ArrayList<Object> garbage_map = garbage_map(mbsc);
				host_result.put("garbagecollector", garbage_map);
				log.info(garbage_map);

				ArrayList<Object> memory_pool_map = memory_pool_map(mbsc);
				host_result.put("memory_pool", memory_pool_map);
				log.info(memory_pool_map);

				LinkedHashMap<String, String> runtime_map = runtime_map(mbsc);
				host_result.put("properties", runtime_map);
				log.info(runtime_map);

				ArrayList<String> paths = (ArrayList<String>) instance.get("directory");
				log.info(paths);
				ArrayList<Object> disk_map = disk_usage_map(paths);
				host_result.put("diskusage", disk_map);
				log.info(disk_map);

				instance_result.add(host_result);
				connect.close();
			}

			log.info("HOST RESULT :::: " + instance_result);
			report_map.put("hosts", instance_result);
			log.info("RESULT :::: " + report_map);
			
			mapper = new ObjectMapper();
			String json_econding = mapper.writeValueAsString(report_map);
			// Serializing and parsing back yields plain maps and lists, and both the logged text
			// and the written file come from this copy.
			Object json_result = mapper.readValue(json_econding, Object.class);
			
			log.info("Result Data : " + mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json_result));
			
			// output.file takes precedence over the path passed in, which may itself come from
			// capcher.result.file.
			if (System.getProperty("output.file") != null) {
				Result_file = System.getProperty("output.file");
			} 
			
			File f = new File(Result_file);
			
			// An existing result file is moved to a fixed relative path such as
			// ../result/output.1234.json for now.getTime() 1234, whatever Result_file is; Commons
			// IO moveFile throws if that name already exists, and the outer catch then skips
			// writing.
			if(f.exists() && !f.isDirectory()) { 
				String mvfile = "../result/output." + now.getTime() + ".json";
				log.info(Result_file+" file is exits, Moves an old file to the directory : "+ mvfile);
				FileUtils.moveFile(f, new File(mvfile));
			}
			
			mapper.writerWithDefaultPrettyPrinter().writeValue(new File(Result_file), json_result);
			
			
		} catch (Exception e) {
			// Any exception reaching here stops processing of every later instance and only prints
			// the stack trace.
			e.printStackTrace();
		}

	}

	/**
	 * jmx Connect
	 * 
	 * @param ip
	 * @param port
	 * @param username
	 * @param password
	 * @return
	 */
	public static JMXConnector Connect(String ip, String port, String username, String password) {
		String jmxurl = "service:jmx:rmi:///jndi/rmi://" + ip + ":" + port + "/jmxrmi";
		Map<String, String[]> env = new LinkedHashMap<String, String[]>();
		String[] creds = { username, password };
		// The standard JMX connector reads a username and password pair given as a String array
		// under jmx.remote.credentials.
		env.put("jmx.remote.credentials", creds);

		JMXServiceURL url = null;
		JMXConnector jmxc = null;

		log.info("jmx try to connect : " + jmxurl);
		try {
			url = new JMXServiceURL(jmxurl);
			jmxc = JMXConnectorFactory.connect(url, env);

			log.info("jmx connect : " + jmxc);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when the URL or connection fails, which capcher treats as an unreachable instance.
		return jmxc;
	}

	/**
	 * Disk Usage 
	 * 
	 * @param paths
	 * @return
	 */
	public static ArrayList<Object> disk_usage_map(ArrayList<String> paths) {

		// All sizes are reported in KiB, truncated by integer division.
		long K = 1024;
		ArrayList<Object> list = new ArrayList<Object>();
		LinkedHashMap<String, String> map = null;

		for (String file : paths) {

			map = new LinkedHashMap<String, String>();

			try {
				FileStore store = Files.getFileStore(Paths.get(file));
				long total = (store.getTotalSpace()) / K;
				// Used is total minus unallocated space while avail is usable space, so with total
				// 100, unallocated 40 and usable 30 KiB the entry reads used 60 and avail 30.
				long used = (store.getTotalSpace() - store.getUnallocatedSpace()) / K;
				long avail = (store.getUsableSpace()) / K;
				log.info(file + " : " + total + " " + used + " " + avail);
				map.put("name", file);
				map.put("total", total + "");
				map.put("used", used + "");
				map.put("avail", avail + "");
				list.add(map);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return list;

	}

	/**
	 * Thread Pool Information
	 * 
	 * @param mbsc
	 * @return
	 */
	public static ArrayList<Object> thread_map(MBeanServerConnection mbsc) {

		ArrayList<Object> list = new ArrayList<Object>();
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String mbeanname = "Catalina:type=Executor,name=tomcatThreadPool";
		String[] attribute = { "maxThreads", "activeCount", "poolSize", "largestPoolSize" };
		map.put("name", "Executor");

		// One try covers all four attributes, so any failure, including a null value reaching
		// toString, leaves the list empty.
		try {
			for (String attr : attribute) {
				Object o1 = mbsc.getAttribute(new ObjectName(mbeanname), attr);
				map.put(attr, o1.toString());
			}

			list.add(map);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;

	}

	/**
	 * Datasource Information
	 * 
	 * @param mbsc
	 * @param datasources
	 * @return
	 */
	public static ArrayList<Object> datasource_map(MBeanServerConnection mbsc, ArrayList<String> datasources) {
		ArrayList<Object> list = new ArrayList<Object>();
		LinkedHashMap<String, String> map = null;

		for (String datasource : datasources) {

			map = new LinkedHashMap<String, String>();
			// The datasource name is quoted inside the ObjectName, so jdbc/app gives
			// name="jdbc/app".
			String mbeanname = "Catalina:type=DataSource,class=javax.sql.DataSource,name=\"" + datasource + "\"";
			String[] attribute = { "maxActive", "maxTotal", "numActive", "numIdle" };
			map.put("name", datasource);

			try {

				for (String attr : attribute) {

					// Each attribute is read on its own and a failed read just omits that key, so
					// every datasource still gets an entry with at least its name.
					try {
						Object o1 = mbsc.getAttribute(new ObjectName(mbeanname), attr);
						map.put(attr, o1.toString());
					} catch (Exception e) {
					}
				}

				list.add(map);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return list;

	}

	/**
	 * Session Information
	 * 
	 * @param mbsc
	 * @param contexts
	 * @return
	 */
	public static ArrayList<Object> session_map(MBeanServerConnection mbsc, ArrayList<String> contexts) {
		ArrayList<Object> list = new ArrayList<Object>();
		LinkedHashMap<String, String> map = null;

		for (String context : contexts) {

			map = new LinkedHashMap<String, String>();
			// The host key is fixed to localhost and the context is used as written, so /app gives
			// context=/app.
			String mbeanname = "Catalina:type=Manager,host=localhost,context=" + context;

			String[] attribute = { "activeSessions", "maxActive", "maxActiveSessions" };
			map.put("name", context);

			// A failure on any attribute drops that context's entry and moves on to the next
			// context.
			try {
				for (String attr : attribute) {
					Object o1 = mbsc.getAttribute(new ObjectName(mbeanname), attr);
					map.put(attr, o1.toString());
				}

				list.add(map);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return list;

	}

	/**
	 * Heap and Non-Heap Memory Information
	 * 
	 * @param mbsc
	 * @return
	 */
	public static ArrayList<Object> memory_map(MBeanServerConnection mbsc) {

		ArrayList<Object> list = new ArrayList<Object>();
		LinkedHashMap<String, String> map = null;

		String mbeanname = "java.lang:type=Memory";
		String[] types = { "HeapMemoryUsage", "NonHeapMemoryUsage" };
		String[] attribute = { "committed", "init", "max", "used" };

		// A single try wraps both memory types, so a failed heap read also skips the non-heap
		// entry.
		try {

			for (String type : types) {

				map = new LinkedHashMap<String, String>();
				map.put("name", type);

				CompositeData cd = (CompositeData) mbsc.getAttribute(new ObjectName(mbeanname), type);

				for (String attr : attribute) {
					// Appending "" turns a missing composite value into the text null, and a max
					// of -1 means the JVM reports no defined limit.
					map.put(attr, cd.get(attr) + "");
				}

				list.add(map);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;

	}

	/**
	 * Memory Pool Information
	 * 
	 * @param mbsc
	 * @return
	 */
	public static ArrayList<Object> memory_pool_map(MBeanServerConnection mbsc) {

		ArrayList<Object> list = new ArrayList<Object>();
		LinkedHashMap<String, String> map = null;

		// Pool names are discovered from the connected JVM, so the list follows whatever pools
		// that collector configuration exposes.
		ArrayList<String> domains = getNames(mbsc, "MemoryPool");

		for (String domain : domains) {

			String mbeanname = "java.lang:type=MemoryPool,name=" + domain;
			String[] types = { "Usage", "PeakUsage" };
			String[] attribute = { "committed", "init", "max", "used" };

			try {

				// Each pool yields two entries, Usage and PeakUsage, tagged with the pool name
				// under domain; if PeakUsage fails, the Usage entry already added stays.
				for (String type : types) {

					map = new LinkedHashMap<String, String>();
					map.put("domain", domain);
					map.put("name", type);

					CompositeData cd = (CompositeData) mbsc.getAttribute(new ObjectName(mbeanname), type);

					for (String attr : attribute) {
						map.put(attr, cd.get(attr) + "");
					}

					list.add(map);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return list;

	}

	/**
	 * Garbage Collection Information
	 * 
	 * @param mbsc
	 * @return
	 */
	public static ArrayList<Object> garbage_map(MBeanServerConnection mbsc) {
		ArrayList<Object> list = new ArrayList<Object>();
		LinkedHashMap<String, String> map = null;

		// Collector names come from the remote JVM, and a collector whose attributes cannot be
		// read is left out.
		ArrayList<String> domains = getNames(mbsc, "GarbageCollector");

		for (String domain : domains) {
			map = new LinkedHashMap<String, String>();
			String mbeanname = "java.lang:type=GarbageCollector,name=" + domain;
			String[] attribute = { "CollectionCount", "CollectionTime" };
			map.put("name", domain);

			try {

				for (String attr : attribute) {
					Object o1 = mbsc.getAttribute(new ObjectName(mbeanname), attr);
					map.put(attr, o1.toString());
				}

				list.add(map);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return list;

	}

	/**
	 * Runtime Information
	 * 
	 * @param mbsc
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static LinkedHashMap<String, String> runtime_map(MBeanServerConnection mbsc) {

		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

		// The four sections have separate try blocks, so keys from the sections that succeed
		// remain when another fails.
		try {
			String[] attribute = { "serverBuilt", "serverNumber", "serverInfo" };

			for (String attr : attribute) {
				Object o = mbsc.getAttribute(new ObjectName("Catalina:type=Server"), attr);
				map.put("catalina." + attr, o.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String[] attribute = { "Name", "Uptime", "StartTime" };

			for (String attr : attribute) {
				Object o = mbsc.getAttribute(new ObjectName("java.lang:type=Runtime"), attr);
				map.put("runtime." + attr, o.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			TabularDataSupport data = (TabularDataSupport) mbsc.getAttribute(new ObjectName("java.lang:type=Runtime"),
					"SystemProperties");

			// Each row key prints like [file.encoding] and its values like [file.encoding, UTF-8];
			// getVals strips the brackets and getSplits keeps the text after the first comma,
			// giving the key file.encoding and the value UTF-8.
			for (Map.Entry<Object, Object> entry : data.entrySet()) {
				CompositeDataSupport value = (CompositeDataSupport) entry.getValue();
				map.put(getVals(entry.getKey().toString()), getSplits(getVals(value.values().toString())));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String[] jvmArgs = (String[]) mbsc.getAttribute(new ObjectName("java.lang:type=Runtime"),
					"InputArguments");
			// JVM input arguments are joined with single spaces under the Argument key.
			map.put("Argument", StringUtils.join(jvmArgs, " "));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;

	}

	// Names of the java.lang MBeans of the given type that the server holds
	public static ArrayList<String> getNames(MBeanServerConnection mbsc, String type) {

		ArrayList<String> names = new ArrayList<String>();

		try {
			// The pattern java.lang:type=GarbageCollector,* matches every MBean of that type, and
			// its name key becomes the returned entry; a failed query returns the names gathered
			// so far.
			for (ObjectName name : mbsc.queryNames(new ObjectName("java.lang:type=" + type + ",*"), null)) {
				names.add(name.getKeyProperty("name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return names;
	}

	// Strips square brackets from the given text
	public static String getVals(String word) {

		word = word.replace("[", "");
		word = word.replace("]", "");

		return word;
	}

	// Returns the trimmed text after the first comma, or "" if there is none
	public static String getSplits(String word) {

		String[] arr = null;
		String get_word = "";

		try {
			// With limit 2, later commas stay in the value, while text without a comma gives a
			// one-element array whose arr[1] throws, so the catch leaves get_word empty; a null
			// word is caught the same way.
			arr = word.split(",", 2);
			get_word = arr[1];
		} catch (Exception e) {
		}

		return get_word.trim();

	}

}
