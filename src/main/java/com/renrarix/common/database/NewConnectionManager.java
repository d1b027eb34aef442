/*
 * Reads a connection-manager XML file into per-id connection settings and hands out JDBC
 * connections for them, with auto-commit turned off. getInstance builds the single instance, and
 * its constructor runs loadConfig. loadConfig passes each ConnectionManager element to
 * parseConnectionManager, which picks one of three config classes by the type attribute, fills it
 * with the matching parse method and checks it, decrypting user names and passwords marked
 * has-encrypt. getConnection then finds the config by id, or the default one for a null id, and
 * opens the connection through DriverManager, through a c3p0 pool built on first use, or through a
 * JNDI DataSource looked up on first use. Pools and data sources are cached in concurrent maps
 * keyed by id, so later calls reuse them.
 */
package com.renrarix.common.database;

import com.renrarix.common.config.ConfigManager;
import com.renrarix.common.util.ExceptionUtil;
import com.renrarix.common.util.SecurityUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewConnectionManager {
		
	/**
	 * Values of the type attribute. Each is also what getType returns for the matching config
	 * class, which is how getConnection and initAll choose a branch.
	 */
	private static final String TYP_JDBC = "jdbc";
	private static final String TYP_POOL = "connection-pool";
	private static final String TYP_DATASOURCE = "data-source-pool";

	/**
	 * Keys passed to dePwd4ConnManager when a user name or password carries has-encrypt set to
	 * true.
	 */
	private static final byte[] PASSWORD_KEY = "PASSWORD_KEY_PLACEHOLDER".getBytes();
	private static final byte[] USER_KEY = "USER_KEY_PLACEHOLDER".getBytes();
	/**
	 * A decrypted value equal to this string of six spaces is replaced by an empty string in the
	 * check methods.
	 */
	private static final String BLANK_STR = "      ";
	
	/**
	 * Resource name handed to ConfigManager.getInputStream. It must be set before the first
	 * getInstance call to affect the instance's initial load, because loading happens in the
	 * constructor.
	 */
	private static String configFileName= "connection-manager.xml";
	/**
	 * Parsed configs keyed by the trimmed id attribute; a later element with the same id replaces
	 * the earlier one.
	 */
	private Map<String, ConnectionConfig> connectionConfigs = new ConcurrentHashMap<String, ConnectionConfig>();
	/**
	 * Set by each element whose is-default attribute reads true, so with several such elements the
	 * last one parsed wins. getConnection uses it when given a null id.
	 */
	private ConnectionConfig defaultConnectionConfig = null;

	/**
	 * Consulted by getConnection before it loads a JDBC driver class for an id.
	 */
	private Map<String, Class> jdbcDrivers = new ConcurrentHashMap<String, Class>();
	/**
	 * Pools built per id, put here by initConnectionPool and by getConnection, and closed by close
	 * and closeAll.
	 */
	private Map<String, ComboPooledDataSource> connectionPools = new ConcurrentHashMap<String, ComboPooledDataSource>();
	/**
	 * JNDI DataSources looked up per id and cached for reuse by getConnection.
	 */
	private Map<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

	/**
	 * Single instance, created lazily under the class lock in getInstance.
	 */
	private static NewConnectionManager instance = null;

	/**
	 * Because parsing happens here, a bad file makes the first getInstance call throw a
	 * RuntimeException. instance is then left null, so the next call parses again.
	 */
	private NewConnectionManager() {
		loadConfig();
	}

	/**
	 * Synchronized so that two first callers cannot both build the manager and parse the file.
	 */
	public static synchronized NewConnectionManager getInstance() {
		if (null == instance) {
			instance = new NewConnectionManager();
		}

		return instance;
	}

	/**
	 * Closes the pool for id if one has been built. Unknown ids and ids of the jdbc or
	 * data-source-pool types do nothing.
	 */
	public void close(String id) {
		ComboPooledDataSource cds = this.connectionPools.get(id);
		if (null != cds) {
			try {
				cds.close();
			} catch (Exception e) {
				// A failure while closing is printed and not rethrown, so callers are not
				// interrupted by it.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes every built pool and carries on past any that throw. JNDI data sources and plain JDBC
	 * connections are not touched.
	 */
	public void closeAll() {
		for (ComboPooledDataSource cds : this.connectionPools.values()) {
			try {
				cds.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resolves the config, then opens a connection from the source that matches its type; the
	 * caller must commit or roll back and close it. Example: a null id picks
	 * defaultConnectionConfig, while an id "db1" of type connection-pool builds and tests its pool
	 * on the first call and reuses that pool afterwards.
	 */
	public Connection getConnection(String id) {
		ConnectionConfig connectionConfig = null;
		if (null == id) {
			connectionConfig = this.defaultConnectionConfig;
		} else {
			connectionConfig = this.connectionConfigs.get(id);
		}

		// Covers both an id absent from the file and a null id when no element was marked
		// is-default.
		if (null == connectionConfig) {
			throw new IllegalArgumentException(
					"Connection Manager id \"" + id + "\" is not in config file.");
		}

		Connection conn = null;

		// jdbc type: the driver class is loaded with Class.forName before DriverManager is asked
		// for a new connection.
		if (TYP_JDBC.equals(connectionConfig.getType())) {
			Class driverClass = this.jdbcDrivers
					.get(connectionConfig.id);
			if (null == driverClass) {
				initJDBCDriver((JDBCConfig) connectionConfig);
			}
			conn = getJDBCConnection((JDBCConfig) connectionConfig);
		} else if (TYP_POOL.equals(connectionConfig.getType())) {
			ComboPooledDataSource cds = this.connectionPools
					.get(connectionConfig.id);
			if (null == cds) {
				// one thread builds the pool; another that waited here takes the one it built
				synchronized (this.connectionPools) {
					cds = this.connectionPools.get(connectionConfig.id);
					if (null == cds) {
						// initConnectionPool also opens and closes one test connection. If the
						// database cannot be reached it throws, nothing is cached, and the next
						// call tries again.
						cds = initConnectionPool((ConnectionPoolConfig) connectionConfig);
						this.connectionPools.put(connectionConfig.id, cds);
					}
				}
			}
			try {
				// SQLException is wrapped unchecked, so callers of getConnection do not need to
				// declare it.
				conn = cds.getConnection();
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		} else if (TYP_DATASOURCE.equals(connectionConfig.getType())) {
			DataSource dataSource = this.dataSources
					.get(connectionConfig.id);
			// On a miss the JNDI name is looked up and the result is cached under the id.
			if (null == dataSource) {
				dataSource = initDataSource(
						(DataSourceConfig) connectionConfig);
				this.dataSources.put(connectionConfig.id, dataSource);
			}
			try {
				conn = dataSource.getConnection();
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		// Applied to connections from all three sources alike. A failure is handed to
		// ExceptionUtil.throwActualException.
		try {
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			ExceptionUtil.throwActualException(e);
		}

		return conn;
	}

	/**
	 * Looks up dsc.jndi in a new InitialContext. Any failure, including a bound object that fails
	 * the cast to DataSource, becomes a RuntimeException naming the JNDI name. The result is
	 * cached here too, so a lookup made through initAll is reused by getConnection.
	 */
	private DataSource initDataSource(DataSourceConfig dsc) {
		DataSource dataSource = null;
		try {
			InitialContext context = new InitialContext();
			dataSource = (DataSource) context.lookup(dsc.jndi);
		} catch (Exception e) {
			throw new RuntimeException(
					"lookup DataSource[" + dsc.jndi + "] failed!", e);
		}

		this.dataSources.put(dsc.id, dataSource);

		return dataSource;
	}

	/**
	 * Builds a c3p0 pool from the config. Required fields are set directly, optional ints only
	 * when above -1, and optional strings only when not null, so properties left out of the file
	 * keep c3p0's own defaults. Boolean fields have no unset marker and are always applied, as
	 * false when absent.
	 */
	private ComboPooledDataSource initConnectionPool(ConnectionPoolConfig cpc) {
		ComboPooledDataSource cds = null;

		try {
			cds = new ComboPooledDataSource();

			// By this point checkConnectionPoolConfig has already replaced an encrypted user name
			// with its decrypted text.
			cds.setDriverClass(cpc.pool_driver.trim());
			cds.setJdbcUrl(cpc.pool_jdbcUrl.trim());
			cds.setUser(cpc.pool_user);

			cds.setInitialPoolSize(cpc.pool_initialPoolSize);
			cds.setMaxPoolSize(cpc.pool_maxPoolSize);
			cds.setMinPoolSize(cpc.pool_minPoolSize);

			if (null != cpc.pool_password) {
				cds.setPassword(cpc.pool_password);
			}

			if (null != cpc.pool_automaticTestTable) {
				cds.setAutomaticTestTable(cpc.pool_automaticTestTable);
			}

			// -1 marks a property the file did not give. An explicit 0, for example
			// checkoutTimeout 0, passes this test and is applied.
			if (cpc.pool_checkoutTimeout > -1) {
				cds.setCheckoutTimeout(cpc.pool_checkoutTimeout);
			}

			if (cpc.pool_idleConnectionTestPeriod > -1) {
				cds.setIdleConnectionTestPeriod(
						cpc.pool_idleConnectionTestPeriod);
			}

			if (cpc.pool_maxIdleTime > -1) {
				cds.setMaxIdleTime(cpc.pool_maxIdleTime);
			}

			if (cpc.pool_maxStatements > -1) {
				cds.setMaxStatements(cpc.pool_maxStatements);
			}

			if (cpc.pool_maxStatementsPerConnection > -1) {
				cds.setMaxStatementsPerConnection(
						cpc.pool_maxStatementsPerConnection);
			}

			if (cpc.pool_acquireIncrement > -1) {
				cds.setAcquireIncrement(cpc.pool_acquireIncrement);
			}

			if (cpc.pool_acquireRetryAttempts > -1) {
				cds.setAcquireRetryAttempts(cpc.pool_acquireRetryAttempts);
			}

			if (cpc.pool_acquireRetryDelay > -1) {
				cds.setAcquireRetryDelay(cpc.pool_acquireRetryDelay);
			}

			// Boolean settings are applied unconditionally, so an absent property sets false.
			cds.setAutoCommitOnClose(cpc.pool_autoCommitOnClose);

			cds.setBreakAfterAcquireFailure(cpc.pool_breakAfterAcquireFailure);

			if (null != cpc.pool_connectionTesterClassName) {
				cds.setConnectionTesterClassName(
						cpc.pool_connectionTesterClassName);
			}

			if (cpc.pool_numHelperThreads > -1) {
				cds.setNumHelperThreads(cpc.pool_numHelperThreads);
			}

			if (null != cpc.pool_preferredTestQuery) {
				cds.setPreferredTestQuery(cpc.pool_preferredTestQuery);
			}

			if (cpc.pool_propertyCycle > -1) {
				cds.setPropertyCycle(cpc.pool_propertyCycle);
			}

			cds.setTestConnectionOnCheckout(cpc.pool_testConnectionOnCheckout);

			cds.setTestConnectionOnCheckin(cpc.pool_testConnectionOnCheckin);

			// Checking out one connection and returning it proves the settings reach the database
			// before the pool is cached; close hands it back to the pool.
			Connection conn = cds.getConnection();
			conn.close();
		} catch (Exception e) {
			// a pool that failed its test is closed, so its helper threads end
			if (null != cds) {
				cds.close();
			}
			throw new RuntimeException("init connction pool failed!", e);
		}

		// Put here as well as in getConnection, so pools built by initAll are also registered. For
		// getConnection the second put stores the same object.
		this.connectionPools.put(cpc.id, cds);

		return cds;
	}

	/**
	 * Follows parseDataSourceConfig, which has already rejected a blank name.
	 */
	private void checkDataSourceConfig(DataSourceConfig dsc) {
		if ((null == dsc.jndi) || (0 == dsc.jndi.length())) {
			throw new IllegalArgumentException("<jndi-name> is null!");
		}
	}

	/**
	 * Runs after parsing, so decryption sees the final has-encrypt flags whatever order the
	 * property elements came in. driver, jdbcUrl, user and the three pool sizes are required;
	 * password is optional.
	 */
	private void checkConnectionPoolConfig(ConnectionPoolConfig cpc) {
		if ((null == cpc.pool_driver) || (0 == cpc.pool_driver.length())) {
			throw new IllegalArgumentException("<property name=\"driver\"> is null!");
		}

		if ((null == cpc.pool_jdbcUrl) || (0 == cpc.pool_jdbcUrl.length())) {
			throw new IllegalArgumentException("<property name=\"jdbcUrl\"> is null!");
		}

		if ((null == cpc.pool_user) || (0 == cpc.pool_user.length())) {
			throw new IllegalArgumentException("<property name=\"user\"> is null!");
		}

		// Decrypted in place. The emptiness check above means a flagged user name is never passed
		// as null or empty.
		if (cpc.poolUserHasEncrypt) {
			cpc.pool_user = dePwd4ConnManager(USER_KEY, cpc.pool_user);
			if (BLANK_STR.equals(cpc.pool_user)) {
				cpc.pool_user = "";
			}
		}

		// A missing or empty password is left as it is, even when flagged as encrypted.
		if ((cpc.poolPwdHasEncrypt) && (null != cpc.pool_password)
				&& (0 != cpc.pool_password.length())) {
			cpc.pool_password = dePwd4ConnManager(PASSWORD_KEY,
					cpc.pool_password);
			if (BLANK_STR.equals(cpc.pool_password)) {
				cpc.pool_password = "";
			}
		}

		// -1 means the property element was absent, so a size written as -1 in the file is
		// rejected the same way.
		if (-1 == cpc.pool_initialPoolSize) {
			throw new IllegalArgumentException("<property name=\"initialPoolSize\"> is null!");
		}

		if (-1 == cpc.pool_maxPoolSize) {
			throw new IllegalArgumentException("<property name=\"maxPoolSize\"> is null!");
		}

		if (-1 == cpc.pool_minPoolSize) {
			throw new IllegalArgumentException("<property name=\"minPoolSize\"> is null!");
		}
	}

	/**
	 * The same rules as the pool check, applied to the jdbc type, with the URL checked last. XPath
	 * string evaluation yields an empty string for a missing node, so an absent user element fails
	 * at the user check.
	 */
	private void checkJDBCConfig(JDBCConfig jc) {
		if ((null == jc.jdbc_driver) || (0 == jc.jdbc_driver.length())) {
			throw new IllegalArgumentException("<driver> is null!");
		}

		if ((null == jc.jdbc_user) || (0 == jc.jdbc_user.length())) {
			throw new IllegalArgumentException("<user> is null!");
		}

		if (jc.jdbcUserHasEncrypt) {
			jc.jdbc_user = dePwd4ConnManager(USER_KEY, jc.jdbc_user);
			if (BLANK_STR.equals(jc.jdbc_user)) {
				jc.jdbc_user = "";
			}
		}

		if ((jc.jdbcPwdHasEncrypt) && (null != jc.jdbc_password)
				&& (0 != jc.jdbc_password.length())) {
			jc.jdbc_password = dePwd4ConnManager(PASSWORD_KEY,
					jc.jdbc_password);
			if (BLANK_STR.equals(jc.jdbc_password)) {
				jc.jdbc_password = "";
			}
		}

		if ((null == jc.jdbc_jdbcUrl) || (0 == jc.jdbc_jdbcUrl.length()))
			throw new IllegalArgumentException("<jdbc-url> is null!");
	}

	/**
	 * Opens a new, unpooled connection on every call; closing it is the caller's job.
	 */
	private Connection getJDBCConnection(JDBCConfig jc) {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(jc.jdbc_jdbcUrl,
					jc.jdbc_user, jc.jdbc_password);
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return conn;
	}

	/**
	 * Class.forName loads and initialises the driver class, which lets a JDBC driver register
	 * itself with DriverManager.
	 */
	private void initJDBCDriver(JDBCConfig jc) {
		try {
			Class.forName(jc.jdbc_driver);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Prepares every configured id up front: loads JDBC drivers, builds and tests pools, and looks
	 * up JNDI sources. Bad settings therefore surface at once rather than on the first
	 * getConnection, and the first failure stops the loop with a RuntimeException.
	 */
	public void initAll() {
		for (Map.Entry<String, ConnectionConfig> pair : this.connectionConfigs
				.entrySet()) {
			ConnectionConfig config = pair.getValue();
			if (TYP_JDBC.equals(config.getType())) {
				initJDBCDriver((JDBCConfig) config);
				continue;
			}
			if (TYP_POOL.equals(config.getType())) {
				initConnectionPool((ConnectionPoolConfig) config);
				continue;
			}
			if (TYP_DATASOURCE.equals(config.getType())) {
				initDataSource((DataSourceConfig) config);
			}
		}
	}

	/**
	 * Parses the file with external general and parameter entities turned off and selects each
	 * ConnectionManager element under the ConnectionManagers root. Any parse or validation failure
	 * stops the load and is rethrown as a RuntimeException, and entries parsed before the failure
	 * stay in the map.
	 */
	public void loadConfig() {
		InputStream in = null;
		ConnectionConfig connectionConfig = null;
		try {
			in = ConfigManager.getInputStream(configFileName);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(in));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			NodeList nodes = (NodeList) xpath.evaluate(
					"ConnectionManagers/ConnectionManager", doc,
					XPathConstants.NODESET);
			// Example: elements with ids a, b and a give two map entries, and the second a
			// replaces the first.
			for (int i = 0; i < nodes.getLength(); ++i) {
				Node n = nodes.item(i);
				connectionConfig = parseConnectionManager(xpath, n);
				this.connectionConfigs.put(connectionConfig.id,
						connectionConfig);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes a Base64 value whose leading bytes are the ciphertext and whose last 8 bytes check
	 * it; decryption goes through SecurityUtil.decryptByDES with a key from
	 * SecurityUtil.getKeyByDES. Example: 24 decoded bytes give 16 ciphertext bytes and 8 check
	 * bytes. Null or empty data or key returns null. A decoded length of 8 or less, or a failed
	 * check, throws IllegalArgumentException.
	 */
	private String dePwd4ConnManager(byte[] key, String encrytedData) {
		if ((null == encrytedData) || (0 == encrytedData.length())) {
			return null;
		}

		if ((null == key) || (0 == key.length)) {
			return null;
		}

		byte[] all = SecurityUtil.revertByBase64(encrytedData);

		if (all.length <= 8) {
			throw new IllegalArgumentException("password[" + encrytedData
					+ "]'s length must be greater than 8!");
		}

		// the trailing 8 bytes hold the first 8 bytes of the ciphertext's MD5
		byte[] buf = new byte[all.length - 8];
		System.arraycopy(all, 0, buf, 0, buf.length);

		byte[] sign = new byte[8];

		byte[] md5 = SecurityUtil.getSignByMD5(buf);
		System.arraycopy(md5, 0, sign, 0, sign.length);

		byte[] sign2 = new byte[8];
		System.arraycopy(all, all.length - 8, sign2, 0, sign2.length);

		// Only the first 8 bytes of the 16-byte MD5 are compared, matching the 8 bytes stored.
		if (Arrays.equals(sign2, sign)) {
			byte[] desKey = SecurityUtil.getKeyByDES(key);

			byte[] plainText = SecurityUtil.decryptByDES(desKey, buf);

			// new String decodes the plaintext bytes with the platform default charset.
			return new String(plainText);
		}

		throw new IllegalArgumentException(
				"encrytedData[" + encrytedData + "] error!");
	}

	/**
	 * Reads the id, start, is-default and type attributes, then builds, fills and checks the
	 * config class for that type. id and type are trimmed and must be non-empty. After trimming,
	 * start is true unless it reads exactly false and is-default is false unless it reads exactly
	 * true, so "TRUE" does not count. An unknown type throws.
	 */
	private ConnectionConfig parseConnectionManager(XPath xpath, Node conn)
			throws XPathExpressionException {
		ConnectionConfig retConfig = null;

		String subNode = null;
		String id = null;

		subNode = "@id";
		id = xpath.evaluate(subNode, conn);
		if (null == id) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is null!");
		}

		id = id.trim();
		if (0 == id.length()) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is blank!");
		}

		boolean start = true;
		subNode = "@start";
		String booleandStr = xpath.evaluate(subNode, conn);
		if ((null != booleandStr) && (ConnectionConfig.FALSE.equals(booleandStr.trim()))) {
			start = false;
		}

		boolean isDefault = false;
		subNode = "@is-default";
		booleandStr = xpath.evaluate(subNode, conn);
		if ((null != booleandStr) && (ConnectionConfig.TRUE.equals(booleandStr.trim()))) {
			isDefault = true;
		}

		subNode = "@type";
		String type = xpath.evaluate(subNode, conn);
		if (null == type) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is null!");
		}

		type = type.trim();
		if (0 == type.length()) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is blank!");
		}

		if (TYP_JDBC.equals(type)) {
			JDBCConfig jc = new JDBCConfig();

			jc.id = id;
			jc.start = start;

			parseJDBCConfig(jc, xpath, conn);
			checkJDBCConfig(jc);

			// Set only after the check passes, so a rejected element never becomes the default.
			if (isDefault) {
				this.defaultConnectionConfig = jc;
			}

			retConfig = jc;
		} else if (TYP_DATASOURCE.equals(type)) {
			DataSourceConfig cs = new DataSourceConfig();

			cs.id = id;
			cs.start = start;

			parseDataSourceConfig(cs, xpath, conn);
			checkDataSourceConfig(cs);

			if (isDefault) {
				this.defaultConnectionConfig = cs;
			}

			retConfig = cs;
		} else if (TYP_POOL.equals(type)) {
			ConnectionPoolConfig cpc = new ConnectionPoolConfig();

			cpc.id = id;
			cpc.start = start;

			parseConnectionPoolConfig(cpc, xpath, conn);
			checkConnectionPoolConfig(cpc);

			if (isDefault) {
				this.defaultConnectionConfig = cpc;
			}

			retConfig = cpc;
		} else {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is illegal!");
		}

		return retConfig;
	}

	/**
	 * Takes the trimmed text of data-source/jndi-name; an absent element yields an empty string
	 * and fails the blank check.
	 */
	private void parseDataSourceConfig(DataSourceConfig ds, XPath xpath,
			Node conn) throws XPathExpressionException {
		String subNode = "data-source/jndi-name/text()";
		String jndi = xpath.evaluate(subNode, conn);
		if (null == jndi) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is null!");
		}

		jndi = jndi.trim();
		if (0 == jndi.length()) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is blank!");
		}

		ds.jndi = jndi;
	}

	/**
	 * Handles every property element before any sysproperty element, whatever their order in the
	 * file.
	 */
	private void parseConnectionPoolConfig(ConnectionPoolConfig cpc, XPath xpath,
			Node conn) throws XPathExpressionException {
		String subNode = "connection-pool/property";
		NodeList pools = (NodeList) xpath.evaluate(subNode, conn,
				XPathConstants.NODESET);
		for (int nn = 0; nn < pools.getLength(); ++nn) {
			Node pool = pools.item(nn);
			parseProperty(cpc, xpath, pool);
		}

		subNode = "connection-pool/sysproperty";
		pools = (NodeList) xpath.evaluate(subNode, conn, XPathConstants.NODESET);
		for (int nn = 0; nn < pools.getLength(); ++nn) {
			Node syspro = pools.item(nn);
			parseSysproperty(cpc, xpath, syspro);
		}
	}

	/**
	 * Writes each sysproperty into the JVM-wide system properties at parse time, with the name and
	 * value used untrimmed.
	 */
	private void parseSysproperty(ConnectionPoolConfig cpc, XPath xpath,
			Node syspro) throws XPathExpressionException {
		String name = xpath.evaluate("@name", syspro);
		if (null == name) {
			throw new RuntimeException(
					syspro.getNodeName() + "/@name is null!");
		}

		String syspropValue = xpath.evaluate("text()", syspro);
		if (null == syspropValue) {
			throw new RuntimeException(syspro.getNodeName() + "/text() is null!");
		}

		System.setProperty(name, syspropValue);
	}

	/**
	 * Matches the name case-insensitively, so "JDBCURL" and "jdbcUrl" both set pool_jdbcUrl, and
	 * unknown names are ignored. Numeric values go through Integer.parseInt, so non-numeric text
	 * throws NumberFormatException and aborts loadConfig. Booleans are true only for text equal to
	 * true ignoring case; anything else gives false.
	 */
	private void parseProperty(ConnectionPoolConfig cpc, XPath xpath, Node pool)
			throws XPathExpressionException {
		String name = xpath.evaluate("@name", pool);
		if (null == name) {
			throw new RuntimeException(
					pool.getNodeName() + "/@name is null!");
		}

		String textValue = xpath.evaluate("text()", pool);
		if (null == textValue) {
			throw new RuntimeException(
					pool.getNodeName() + "/text() is null!");
		}

		textValue = textValue.trim();

		if ("driver".equalsIgnoreCase(name)) {
			cpc.pool_driver = textValue;
		} else if ("jdbcUrl".equalsIgnoreCase(name)) {
			cpc.pool_jdbcUrl = textValue;
		} else if ("user".equalsIgnoreCase(name)) {
			cpc.pool_user = textValue;
			// has-encrypt is read from the same property element and counts only when it reads
			// exactly true after trimming.
			String hasEncrypt = xpath.evaluate("@has-encrypt", pool);
			if ((null != hasEncrypt) && (ConnectionConfig.TRUE.equals(hasEncrypt.trim()))) {
				cpc.poolUserHasEncrypt = true;
			}
		} else if ("password".equalsIgnoreCase(name)) {
			cpc.pool_password = textValue;
			String hasEncrypt = xpath.evaluate("@has-encrypt", pool);
			if ((null != hasEncrypt) && (ConnectionConfig.TRUE.equals(hasEncrypt.trim()))) {
				cpc.poolPwdHasEncrypt = true;
			}
		} else if ("automaticTestTable".equalsIgnoreCase(name)) {
			cpc.pool_automaticTestTable = textValue;
		} else if ("checkoutTimeout".equalsIgnoreCase(name)) {
			cpc.pool_checkoutTimeout = Integer.parseInt(textValue);
		} else if ("idleConnectionTestPeriod".equalsIgnoreCase(name)) {
			cpc.pool_idleConnectionTestPeriod = Integer.parseInt(textValue);
		} else if ("initialPoolSize".equalsIgnoreCase(name)) {
			cpc.pool_initialPoolSize = Integer.parseInt(textValue);
		} else if ("maxIdleTime".equalsIgnoreCase(name)) {
			cpc.pool_maxIdleTime = Integer.parseInt(textValue);
		} else if ("maxPoolSize".equalsIgnoreCase(name)) {
			cpc.pool_maxPoolSize = Integer.parseInt(textValue);
		} else if ("minPoolSize".equalsIgnoreCase(name)) {
			cpc.pool_minPoolSize = Integer.parseInt(textValue);
		} else if ("maxStatements".equalsIgnoreCase(name)) {
			cpc.pool_maxStatements = Integer.parseInt(textValue);
		} else if ("maxStatementsPerConnection".equalsIgnoreCase(name)) {
			cpc.pool_maxStatementsPerConnection = Integer.parseInt(textValue);
		} else if ("acquireIncrement".equalsIgnoreCase(name)) {
			cpc.pool_acquireIncrement = Integer.parseInt(textValue);
		} else if ("acquireRetryAttempts".equalsIgnoreCase(name)) {
			cpc.pool_acquireRetryAttempts = Integer.parseInt(textValue);
		} else if ("acquireRetryDelay".equalsIgnoreCase(name)) {
			cpc.pool_acquireRetryDelay = Integer.parseInt(textValue);
		} else if ("autoCommitOnClose".equalsIgnoreCase(name)) {
			cpc.pool_autoCommitOnClose = new Boolean(textValue).booleanValue();
		} else if ("breakAfterAcquireFailure".equalsIgnoreCase(name)) {
			cpc.pool_breakAfterAcquireFailure = new Boolean(textValue)
					.booleanValue();
		} else if ("connectionTesterClassName".equalsIgnoreCase(name)) {
			cpc.pool_connectionTesterClassName = textValue;
		} else if ("numHelperThreads".equalsIgnoreCase(name)) {
			cpc.pool_numHelperThreads = Integer.parseInt(textValue);
		} else if ("preferredTestQuery".equalsIgnoreCase(name)) {
			cpc.pool_preferredTestQuery = textValue;
		} else if ("propertyCycle".equalsIgnoreCase(name)) {
			cpc.pool_propertyCycle = Integer.parseInt(textValue);
		} else if ("testConnectionOnCheckout".equalsIgnoreCase(name)) {
			cpc.pool_testConnectionOnCheckout = new Boolean(textValue)
					.booleanValue();
		} else if ("testConnectionOnCheckin".equalsIgnoreCase(name)) {
			cpc.pool_testConnectionOnCheckin = new Boolean(textValue)
					.booleanValue();
		}
	}

	/**
	 * Driver and URL are required and trimmed. User and password are copied untrimmed, and absent
	 * ones become empty strings. Each has-encrypt attribute counts only when it reads exactly
	 * true.
	 */
	private void parseJDBCConfig(JDBCConfig jc, XPath xpath, Node conn)
			throws XPathExpressionException {
		String subNode = null;

		subNode = "jdbc/driver/text()";
		String driver = xpath.evaluate(subNode, conn);
		if (null == driver) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is null!");
		}

		driver = driver.trim();
		if (0 == driver.length()) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is blank!");
		}

		jc.jdbc_driver = driver;

		subNode = "jdbc/jdbc-url/text()";
		String url = xpath.evaluate(subNode, conn);
		if (null == url) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is null!");
		}

		url = url.trim();
		if (0 == url.length()) {
			throw new RuntimeException(
					conn.getNodeName() + "/" + subNode + " is blank!");
		}

		jc.jdbc_jdbcUrl = url;

		subNode = "jdbc/user/text()";
		String user = xpath.evaluate(subNode, conn);
		if (null != user) {
			jc.jdbc_user = user;
		}

		subNode = "jdbc/user/@has-encrypt";
		String userHasEncrypt = xpath.evaluate(subNode, conn);
		if ((null != userHasEncrypt) && (ConnectionConfig.TRUE.equals(userHasEncrypt.trim()))) {
			jc.jdbcUserHasEncrypt = true;
		}

		subNode = "jdbc/password/text()";
		String password = xpath.evaluate(subNode, conn);
		if (null != password) {
			jc.jdbc_password = password;
		}

		subNode = "jdbc/password/@has-encrypt";
		String passwordHasEncrypt = xpath.evaluate(subNode, conn);
		if ((null != passwordHasEncrypt) && (ConnectionConfig.TRUE.equals(passwordHasEncrypt.trim()))) {
			jc.jdbcPwdHasEncrypt = true;
		}
	}

	/**
	 * Affects the initial load only if called before the first getInstance call, because the
	 * constructor reads the file.
	 */
	public static void setConfigFileName(String configFileName) {
		NewConnectionManager.configFileName = configFileName;
	}

	/**
	 * Points ConfigManager at a config directory, builds the manager and opens the default
	 * connection, throwing if no element is marked is-default.
	 */
	public static void main(String[] args) {
		ConfigManager.setRootPath("config");
		NewConnectionManager manager = getInstance();
		manager.getConnection(null);
	}

	/**
	 * Common base holding the id key and the start flag. TRUE and FALSE are the exact texts that
	 * the attribute checks compare against.
	 */
	private abstract static class ConnectionConfig {
		static final String TRUE = "true";
		static final String FALSE = "false";
		String id;
		boolean start;

		public abstract String getType();
	}

	/**
	 * Holds the JNDI name for the data-source-pool type.
	 */
	private class DataSourceConfig extends ConnectionConfig {
		String jndi = null;

		private DataSourceConfig() {
			super();
		}

		public String getType() {
			return TYP_DATASOURCE;
		}
	}

	/**
	 * Settings for the connection-pool type. -1 in an int field and null in a String field mean
	 * the property was not given, which initConnectionPool reads as leaving c3p0's default in
	 * place; the three size fields must be set.
	 */
	private class ConnectionPoolConfig extends ConnectionConfig {
		String pool_driver = null;
		String pool_jdbcUrl = null;
		String pool_user = null;
		/**
		 * Set by parseProperty from has-encrypt; checkConnectionPoolConfig reads them to decide
		 * whether to decrypt.
		 */
		boolean poolUserHasEncrypt = false;
		boolean poolPwdHasEncrypt = false;
		String pool_password = null;

		String pool_automaticTestTable = null;

		int pool_checkoutTimeout = -1;

		int pool_idleConnectionTestPeriod = -1;

		int pool_initialPoolSize = -1;

		int pool_maxIdleTime = -1;

		int pool_maxPoolSize = -1;

		int pool_minPoolSize = -1;

		int pool_maxStatements = -1;

		int pool_maxStatementsPerConnection = -1;

		int pool_acquireIncrement = -1;

		int pool_acquireRetryAttempts = -1;

		int pool_acquireRetryDelay = -1;

		boolean pool_autoCommitOnClose = false;

		boolean pool_breakAfterAcquireFailure = false;

		String pool_connectionTesterClassName = null;

		int pool_numHelperThreads = -1;

		String pool_preferredTestQuery = null;

		int pool_propertyCycle = -1;

		boolean pool_testConnectionOnCheckout = false;

		boolean pool_testConnectionOnCheckin = false;

		private ConnectionPoolConfig() {
			super();
		}

		public String getType() {
			return TYP_POOL;
		}
	}

	/**
	 * Settings for the jdbc type. The user name and password may be replaced by their decrypted
	 * text during checkJDBCConfig.
	 */
	private class JDBCConfig extends ConnectionConfig {
		String jdbc_driver = null;

		String jdbc_jdbcUrl = null;

		String jdbc_user = null;
		boolean jdbcUserHasEncrypt = false;
		boolean jdbcPwdHasEncrypt = false;
		String jdbc_password = null;

		private JDBCConfig() {
			super();
		}

		public String getType() {
			return TYP_JDBC;
		}
	}
}
