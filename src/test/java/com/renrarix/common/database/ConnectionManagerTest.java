/*
 * Tests three connection managers over in-memory H2 databases: ConnectionManager, a singleton
 * built from one XML file (plain JDBC or a pool); Multi_ConnectionManager, one instance per file;
 * and NewConnectionManager, which reads several ids from one file. Each test gets a fresh
 * temporary folder as ConfigManager's root and clears the ConnectionManager singleton, so the
 * files written by write are the ones loaded. check proves that a connection works, closes it, and
 * returns its URL so that databases can be told apart.
 */
package com.renrarix.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrarix.common.config.ConfigManager;
import com.renrarix.common.multilang.MultiLanguageResourceBundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ConfigManager.setRootPath(tmp.getRoot().getPath());
		// The root is set first and the singleton is cleared after it, so the next getInstance
		// reloads its configuration from this test's folder.
		ConnectionManager.setConnectionManager(null);
	}

	private void write(String name, String xml) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a minimal config for one manager of the given type. db names its own in-memory H2
	 * database, which, without DB_CLOSE_DELAY, lasts only while a connection to it is open.
	 */
	private static String jdbc(String type, String db) {
		return "<connection-manager><type>" + type + "</type><driver>org.h2.Driver</driver>"
				+ "<jdbc-url>jdbc:h2:mem:" + db + "</jdbc-url><user>sa</user><password></password></connection-manager>";
	}

	/** Shows the connection is live and hands it out with auto-commit off; returns its URL. */
	private static String check(Connection conn) throws Exception {
		try {
			assertFalse(conn.getAutoCommit());
			ResultSet rs = conn.createStatement().executeQuery("SELECT 1");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			return conn.getMetaData().getURL();
		} finally {
			// Closing in finally releases the connection even when an assertion above fails.
			conn.close();
		}
	}

	@Test
	public void connectionManagerPoolsWithEncryptedUserAndPassword() throws Exception {
		// The pool is configured through property elements named after pool settings. The user and
		// password are encrypted with the manager's own enUserId and enPassword and marked
		// has-encrypt. DB_CLOSE_DELAY=-1 keeps the database alive between pooled connections, and
		// the sysproperty element is checked below as a JVM system property.
		write("pool.xml", "<connection-manager>\n  <type>connection-pool</type>\n"
				+ "  <property name=\"driver\">org.h2.Driver</property>\n"
				+ "  <property name=\"jdbcUrl\">jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1</property>\n"
				+ "  <property name=\"user\" has-encrypt=\"true\">" + ConnectionManager.enUserId("app") + "</property>\n"
				+ "  <property name=\"password\" has-encrypt=\"true\">" + ConnectionManager.enPassword("secret") + "</property>\n"
				+ "  <property name=\"initialPoolSize\">1</property>\n  <property name=\"minPoolSize\">1</property>\n"
				+ "  <property name=\"maxPoolSize\">2</property>\n  <property name=\"checkoutTimeout\">5000</property>\n"
				+ "  <sysproperty name=\"com.renrarix.test.sysproperty\">on</sysproperty>\n</connection-manager>\n");
		ConnectionManager.setConfigFileName("pool.xml");
		ConnectionManager manager = ConnectionManager.getInstance();
		try {
			// getInstance keeps returning the same manager until setConnectionManager(null) clears
			// it.
			assertSame(manager, ConnectionManager.getInstance());
			assertEquals("on", System.getProperty("com.renrarix.test.sysproperty"));
			Connection conn = manager.getConnection();
			// H2 reports user names in upper case, so the decrypted "app" shows as APP.
			assertEquals("APP", conn.getMetaData().getUserName());
			// One connection is checked out, but the pool may have opened more. So the total is
			// only bounded from below, and idle must equal total minus busy.
			assertEquals(1, manager.getNumBusyConnections());
			assertTrue(manager.getNumConnections() >= 1);
			assertEquals(manager.getNumConnections() - 1, manager.getNumIdleConnections());
			check(conn);
		} finally {
			// Closing the manager in finally shuts the pool down even if an assertion fails.
			manager.close();
		}
	}

	@Test
	public void multiConnectionManagerKeepsOneManagerPerConfigFile() throws Exception {
		write("a.xml", jdbc("jdbc", "multiA"));
		write("b.xml", jdbc("jdbc", "multiB"));
		// connection-manager.xml is the file the no-argument getInstance reads, as the last
		// assertion shows.
		write("connection-manager.xml", jdbc("jdbc", "multiDefault"));
		Multi_ConnectionManager a = Multi_ConnectionManager.getInstance("a.xml");
		assertSame(a, Multi_ConnectionManager.getInstance("a.xml"));
		Multi_ConnectionManager b = Multi_ConnectionManager.getInstance("b.xml");
		// Different URLs show that the two files gave two managers over separate databases.
		assertNotEquals(check(a.getConnection()), check(b.getConnection()));
		assertEquals("jdbc:h2:mem:multiDefault", check(Multi_ConnectionManager.getInstance().getConnection()));
	}

	@Test
	public void newConnectionManagerHandsOutEachConfiguredConnection() throws Exception {
		// An H2 DataSource bound under testDataSource for the data-source-pool entry to look up.
		// DB_CLOSE_DELAY=-1 keeps its database alive after each check closes the connection.
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:jndi;DB_CLOSE_DELAY=-1");
		dataSource.setUser("sa");
		new InitialContext().bind("testDataSource", dataSource);
		// Each of the three entries has a type attribute and a matching child element. main is
		// marked is-default, ds has no is-default attribute at all, and only main's user is
		// encrypted.
		write("connection-manager.xml", "<ConnectionManagers>\n"
				+ "  <ConnectionManager id=\"main\" type=\"jdbc\" is-default=\"true\"><jdbc>\n"
				+ "    <driver>org.h2.Driver</driver><jdbc-url>jdbc:h2:mem:main</jdbc-url>\n"
				+ "    <user has-encrypt=\"true\">" + ConnectionManager.enUserId("sa") + "</user><password>"
				+ "</password></jdbc></ConnectionManager>\n"
				+ "  <ConnectionManager id=\"pool\" type=\"connection-pool\" is-default=\"false\"><connection-pool>\n"
				+ "    <property name=\"driver\">org.h2.Driver</property>\n"
				+ "    <property name=\"jdbcUrl\">jdbc:h2:mem:newPool;DB_CLOSE_DELAY=-1</property>\n"
				+ "    <property name=\"user\">sa</property>\n"
				+ "    <property name=\"initialPoolSize\">1</property><property name=\"minPoolSize\">1</property>\n"
				+ "    <property name=\"maxPoolSize\">2</property>\n"
				+ "    <sysproperty name=\"com.renrarix.test.newsysproperty\">yes</sysproperty>\n"
				+ "  </connection-pool></ConnectionManager>\n"
				+ "  <ConnectionManager id=\"ds\" type=\"data-source-pool\"><data-source>\n"
				+ "    <jndi-name>testDataSource</jndi-name></data-source></ConnectionManager>\n"
				+ "</ConnectionManagers>\n");
		NewConnectionManager manager = NewConnectionManager.getInstance();
		try {
			// A null id picks the entry marked is-default.
			assertEquals("jdbc:h2:mem:main", check(manager.getConnection(null)));
			assertEquals("jdbc:h2:mem:main", check(manager.getConnection("main")));
			assertEquals("jdbc:h2:mem:jndi", check(manager.getConnection("ds")));
			assertEquals("jdbc:h2:mem:newPool", check(manager.getConnection("pool")));
			assertEquals("yes", System.getProperty("com.renrarix.test.newsysproperty"));
			// After only the pool entry is closed, initAll brings it back so it hands out
			// connections again.
			manager.close("pool");
			manager.initAll();
			assertEquals("jdbc:h2:mem:newPool", check(manager.getConnection("pool")));
			try {
				manager.getConnection("unknown");
				fail();
			} catch (IllegalArgumentException e) {
				assertEquals("Connection Manager id \"unknown\" is not in config file.", e.getMessage());
			}
		} finally {
			manager.closeAll();
		}
	}

	@Test
	public void badConfigsAreRefused() throws Exception {
		MultiLanguageResourceBundle messages = MultiLanguageResourceBundle.getInstance();
		write("no-type.xml", "<connection-manager><driver>org.h2.Driver</driver></connection-manager>");
		// The expected text comes from the same resource bundle the manager uses, so the test
		// holds in any locale. A missing type element is reported under the key "null" with <type>
		// as its argument.
		assertRefused("no-type.xml", messages.getString("null", new String[] { "<type>" }));

		write("wrong-type.xml", jdbc("odbc", "wrong"));
		// The message lists the bad value and then the three accepted types, in this order.
		assertRefused("wrong-type.xml", messages.getString("ConnectionManager.init.type.wrong",
				new String[] { "odbc", "jdbc", "connection-pool", "data-source-pool" }));

		String password = ConnectionManager.enPassword("secret");
		// Replaces the third character of the encrypted password with a different one ('A' becomes
		// 'B', anything else becomes 'A'). The altered text must then be refused, and the message
		// quotes it.
		String tampered = password.substring(0, 2) + (password.charAt(2) == 'A' ? 'B' : 'A') + password.substring(3);
		write("tampered.xml", jdbc("jdbc", "tampered").replace("<password></password>",
				"<password has-encrypt=\"true\">" + tampered + "</password>"));
		assertRefused("tampered.xml", "encrytedData[" + tampered + "] error!");
	}

	/**
	 * Points the singleton at configFile and clears it so that getInstance reloads. Passes only if
	 * loading throws IllegalArgumentException with exactly message; any other exception type
	 * escapes and fails the test.
	 */
	private static void assertRefused(String configFile, String message) {
		ConnectionManager.setConfigFileName(configFile);
		ConnectionManager.setConnectionManager(null);
		try {
			ConnectionManager.getInstance();
			fail(configFile);
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
