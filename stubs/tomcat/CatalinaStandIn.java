/*
 * Stand-in for a monitored Tomcat: not part of healthcheck. It starts a real embedded Tomcat
 * (service and engine "Catalina", Executor tomcatThreadPool, global DataSource jdbc/app, context /app)
 * and a JMX RMI connector server on the platform MBean server that accepts only the given user and password.
 * Usage: CatalinaStandIn <jmx port> <username> <password>
 */
package tomcat;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Map;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardThreadExecutor;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.AbstractProtocol;
import org.apache.tomcat.util.descriptor.web.ContextResource;

public class CatalinaStandIn {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2]).getServer().await();
	}

	public static Tomcat start(int jmxPort, String username, String password) throws Exception {
		File base = Files.createTempDirectory("catalina").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getPath());
		tomcat.getService().setName("Catalina");
		tomcat.getEngine().setName("Catalina");
		tomcat.enableNaming();

		StandardThreadExecutor executor = new StandardThreadExecutor();
		executor.setName("tomcatThreadPool");
		tomcat.getService().addExecutor(executor);
		Connector connector = new Connector();
		// Port 0 has the OS pick a free HTTP port, where a standard Tomcat install listens on the
		// 8080 set in its server.xml.
		connector.setPort(0);
		((AbstractProtocol<?>) connector.getProtocolHandler()).setExecutor(executor);
		tomcat.setConnector(connector);

		ContextResource datasource = new ContextResource();
		datasource.setName("jdbc/app");
		datasource.setType("javax.sql.DataSource");
		datasource.setProperty("factory", "org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory");
		datasource.setProperty("url", "jdbc:none://localhost/app");
		tomcat.getServer().getGlobalNamingResources().addResource(datasource);

		tomcat.addContext("/app", base.getPath());
		tomcat.start();

		LocateRegistry.createRegistry(jmxPort);
		JMXAuthenticator authenticator = credentials -> {
			if (!Arrays.equals(new String[] { username, password }, (Object[]) credentials)) {
				throw new SecurityException("Bad JMX credentials");
			}
			return new Subject();
		};
		JMXConnectorServer jmx = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"),
				Map.of(JMXConnectorServer.AUTHENTICATOR, authenticator), ManagementFactory.getPlatformMBeanServer());
		jmx.start();
		return tomcat;
	}
}
