/*
 * Entry point that takes the config and result file paths from the capcher.config.file and
 * capcher.result.file system properties, falling back to the relative defaults, then runs the
 * Catalina collector.
 */
package com.valvivia.healthcheck.parser;

import org.apache.log4j.Logger;

/**
 * <pre>
* com.valvivia.healthcheck.parser 
*    |_ Capcher.java
*    
* </pre>
 * 
 * @see : com.valvivia.healthcheck.parser.Capcher
 */
public class Capcher {
	private static Logger log = Logger.getLogger(Capcher.class);
	private static String Config_File = "../config/hosts.json";
	private static String Result_file = "../result/output.json";

	public static void main(String[] args) {

		if (System.getProperty("capcher.config.file") != null) {
			Config_File = System.getProperty("capcher.config.file");
		}

		if (System.getProperty("capcher.result.file") != null) {
			Result_file = System.getProperty("capcher.result.file");
		}

		// An unset was.type counts as catalina, and any other value only logs an error, so no
		// report is produced.
		if (System.getProperty("was.type") != null && !"catalina".equals(System.getProperty("was.type"))) {
			log.error("Now Define Another Container");
		} else {
			CatalinaCapcher.capcher(Config_File, Result_file);
		}
	}
}
