package com.valvivia.healthcheck.parser;

/**
 * <pre>
* com.valvivia.healthcheck.parser 
*    |_ SystemUtil.java
*    
* </pre>
 * 
 * @see : com.valvivia.healthcheck.parser.SystemUtil
 */
public class SystemUtil {

	/**
	 * OS family, with the OS name and version as the JVM reports them
	 */
	public enum OS {
		WINDOWS, MAC, LINUX, OTHER;

		/**
		 * Reads the JVM property, so every constant gives the same name and version, whichever
		 * family it is.
		 */
		public String getName() {
			return System.getProperty("os.name");
		}

		public String getVersion() {
			return System.getProperty("os.version");
		}
	}

	/**
	 * OS family the JVM runs on
	 * 
	 * @return
	 */
	public static OS getOs() {
		String name = System.getProperty("os.name").toLowerCase();

		// Matching is by lower-cased prefix, so "Mac OS X" gives MAC; unmatched names give OTHER.
		if (name.startsWith("windows")) {
			return OS.WINDOWS;
		} else if (name.startsWith("mac")) {
			return OS.MAC;
		} else if (name.startsWith("linux")) {
			return OS.LINUX;
		}
		return OS.OTHER;
	}
}
