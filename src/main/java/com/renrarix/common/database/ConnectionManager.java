/*
 * Supplies JDBC connections from one of three sources, chosen by the <type> element of an XML
 * configuration file: a fresh DriverManager connection per call, a c3p0 ComboPooledDataSource, or
 * a DataSource looked up through JNDI. Construction runs init, which first lets the inner SAX
 * handler ParserXML read the file and write straight into this instance's fields. init then
 * validates the fields for the chosen type, decrypts user and password values marked has-encrypt,
 * and builds the driver, pool or data source. getConnection later dispatches on the same type and
 * switches auto-commit off on what it returns. The shared instance is created lazily by the
 * synchronized getInstance, so the file name must be set before that first call. enPassword and
 * enUserId produce the encrypted form that init reads back through dePwd4ConnManager.
 */
package com.renrarix.common.database;

import com.renrarix.common.config.ConfigManager;
import com.renrarix.common.multilang.MultiLanguageResourceBundle;
import com.renrarix.common.util.ExceptionUtil;
import com.renrarix.common.util.SecurityUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class wrap for connection, if need connection, they must get from here.
 */
public class ConnectionManager {

	/** constant for type is jdbc, this type attain connection one by one per connection */
	private static final String TYP_JDBC = "jdbc";

	/** constant for type is connection pool, this type will attain connection from connection pool */
	private static final String TYP_POOL = "connection-pool";

	/** constant for type is data-source pool, this type will attain connection from context */
	private static final String TYP_DATASOURCE = "data-source-pool";

	/** key for encrypting the password, used by the connection manager */
	public static final byte[] PASSWORD_KEY = "PASSWORD_KEY_PLACEHOLDER".getBytes();

	/** key for encrypting the user ID, used by the connection manager */
	public static final byte[] USER_KEY = "USER_KEY_PLACEHOLDER".getBytes();

	/** constant for blank string, stands for an empty user or password when encrypted */
	public static final String BLANK_STR = "      ";

	/** the config file name. default is <code>connection-manager.xml</code> */
	private static String CONF_FILE_NAME = "connection-manager.xml";

	/** the connection manager instance */
	private static ConnectionManager connectionManager = null;

	/** the connection manager type, permit values of <code>jdbc</code>, <code>connection-pool</code>, <code>data-source-pool</code> */
	private String connectType = null;

	/** combo pool data source */
	private ComboPooledDataSource dataPool = null;

	/** commonly data source */
	private DataSource dataSource = null;


	/** jdbc type's <code>driver</code> property */
	private String jdbc_driver = null;

	/** jdbc type's <code>jdbc-url</code> property */
	private String jdbc_jdbcUrl = null;

	/** jdbc type's <code>user</code> property */
	private String jdbc_user = null;

	/** jdbc type's if <code>user</code> item has encrypt */
	private boolean jdbcUserHasEncrypt = false;

	/** jdbc type's if <code>password</code> item has encrypt */
	private boolean jdbcPwdHasEncrypt = false;

	/** jdbc type's <code>password</code> property */
	private String jdbc_password = null;


	/** pool type's <code>driver</code> property */
	private String pool_driver = null;

	/** pool type's <code>jdbcUrl</code> property */
	private String pool_jdbcUrl = null;

	/** pool type's <code>user</code> property */
	private String pool_user = null;

	/** pool type's if <code>user</code> item has encrypt */
	private boolean poolUserHasEncrypt = false;

	/** pool type's if <code>password</code> item has encrypt */
	private boolean poolPwdHasEncrypt = false;

	/** pool type's <code>password</code> property */
	private String pool_password = null;

	/** pool type's <code>automaticTestTable</code> property */
	private String pool_automaticTestTable = null;

	/** pool type's <code>checkoutTimeout</code> property */
	private int pool_checkoutTimeout = -1;

	/** pool type's <code>idleConnectionTestPeriod</code> property */
	private int pool_idleConnectionTestPeriod = -1;

	/** pool type's <code>initialPoolSize</code> property */
	private int pool_initialPoolSize = -1;

	/** pool type's <code>maxIdleTime</code> property */
	private int pool_maxIdleTime = -1;

	/** pool type's <code>maxPoolSize</code> property */
	private int pool_maxPoolSize = -1;

	/** pool type's <code>minPoolSize</code> property */
	private int pool_minPoolSize = -1;

	/** pool type's <code>maxStatements</code> property */
	private int pool_maxStatements = -1;

	/** pool type's <code>maxStatementsPerConnection</code> property */
	private int pool_maxStatementsPerConnection = -1;

	/** pool type's <code>acquireIncrement</code> property */
	private int pool_acquireIncrement = -1;

	/** pool type's <code>acquireRetryAttempts</code> property */
	private int pool_acquireRetryAttempts = -1;

	/** pool type's <code>acquireRetryDelay</code> property */
	private int pool_acquireRetryDelay = -1;

	/** pool type's <code>autoCommitOnClose</code> property */
	private boolean pool_autoCommitOnClose = false;

	/** pool type's <code>breakAfterAcquireFailure</code> property */
	private boolean pool_breakAfterAcquireFailure = false;

	/** pool type's <code>connectionTesterClassName</code> property */
	private String pool_connectionTesterClassName = null;

	/** pool type's <code>numHelperThreads</code> property */
	private int pool_numHelperThreads = -1;

	/** pool type's <code>preferredTestQuery</code> property */
	private String pool_preferredTestQuery = null;

	/** pool type's <code>propertyCycle</code> property */
	private int pool_propertyCycle = -1;

	/** pool type's <code>testConnectionOnCheckout</code> property */
	private boolean pool_testConnectionOnCheckout = false;

	/** pool type's <code>testConnectionOnCheckin</code> property */
	private boolean pool_testConnectionOnCheckin = false;


	/** the jndi name */
	private String jndi = null;


	/**
	 * set config file name, default name:<br>
	 * <code>ConnectionManager.setConfigFileName("connection-manager.xml");</code>
	 * <p>
	 */
	public static void setConfigFileName(String fileName) {
		// The name is read only inside init, so it changes nothing for an instance already built;
		// call it before the first getInstance.
		CONF_FILE_NAME = fileName;
	}


	/**
	 * set connection manager, default manager auto defined
	 * <p>
	 */
	public static void setConnectionManager(ConnectionManager connectionManager) {
		// Replaces the instance that getInstance hands out; the previous instance is not closed
		// here, so a pool it holds stays open until its own close is called. Passing null makes
		// the next getInstance build a new one from the config file.
		ConnectionManager.connectionManager = connectionManager;
	}


	/**
	 * create new instance and load the configuration
	 * <p>
	 */
	protected ConnectionManager() {
		// Any configuration error thrown by init escapes the constructor, so no half-configured
		// instance is ever stored.
		init();
	}


	/**
	 * get the shared instance, creating it on first use
	 * <p>
	 */
	public static synchronized ConnectionManager getInstance() {
		// The check and the assignment run under the class lock, so concurrent first callers parse
		// the file and build the pool once; if the constructor throws, the field stays null and
		// the next call tries again.
		if( null == connectionManager ) connectionManager = new ConnectionManager();
		return connectionManager;
	}


	/** encrypt the password */
	public static String enPassword( String password ) {
		// Null or empty input is replaced by BLANK_STR before encryption, so an empty password
		// still yields non-empty cipher text; init maps a decrypted BLANK_STR back to an empty
		// string.
		if( null == password || 0 == password.length() ) password = BLANK_STR;
		return SecurityUtil.enPwd4ConnManager( PASSWORD_KEY, password );
	}


	/** encrypt user ID */
	public static String enUserId( String userId ) {
		// Same blank substitution as enPassword but with USER_KEY, so a user ID must be decrypted
		// with the user key, not the password key.
		if( null == userId || 0 == userId.length() ) userId = BLANK_STR;
		return SecurityUtil.enPwd4ConnManager( USER_KEY, userId );
	}


	/** decrypt password or user ID */
	private String dePwd4ConnManager( byte[] key, String encrytedData ) {
		// Null or empty data, or a null or empty key, yields null rather than an exception.
		if( null == encrytedData || 0 == encrytedData.length() ) return null;
		if( null == key || 0 == key.length ) return null;

		// The decoded bytes are expected to be cipher text followed by an 8-byte signature.
		byte[] temp = SecurityUtil.revertByBase64( encrytedData );

		// At least one byte of cipher text must precede the signature, so a decoded length of 8 or
		// less is rejected.
		if( temp.length <= 8 ) {
			throw new IllegalArgumentException( "password[" + encrytedData + "]'s length must be greater than 8!" );
		}

		// Example: 24 decoded bytes give 16 bytes of cipher text at indexes 0 to 15 and a
		// signature at indexes 16 to 23.
		byte[] cipherText = new byte[temp.length - 8];
		System.arraycopy( temp, 0, cipherText, 0, cipherText.length );

		byte[] currentSign = new byte[8];
		// The expected signature is the first 8 bytes of SecurityUtil.getSignByMD5 computed over
		// the cipher text only.
		System.arraycopy( SecurityUtil.getSignByMD5( cipherText ), 0, currentSign, 0, currentSign.length );

		byte[] sign = new byte[8];
		System.arraycopy( temp, temp.length - 8, sign, 0, sign.length );

		// On a mismatch the value was altered or made some other way, and decryption is not
		// attempted.
		if( !Arrays.equals( sign, currentSign ) ) {
			throw new IllegalArgumentException( "encrytedData[" + encrytedData + "] error!" );
		}

		// The DES key is built from the raw key bytes; the signature bytes are not part of the
		// decrypted input.
		temp = SecurityUtil.decryptByDES( SecurityUtil.getKeyByDES( key ), cipherText );

		// The decrypted bytes are turned into a String with the platform's default charset.
		return new String( temp );
	}


	/**
	 * get a database connection, the <code>autoCommit</code> is set to be <code>false</code>
	 */
	public Connection getConnection() {
		Connection connection = null;

		// Dispatches on the type validated by init; in the jdbc branch a new physical connection
		// is opened on every call, and the caller must close it.
		if( connectType.equals( TYP_JDBC ) ) {
			try {
				connection = DriverManager.getConnection( jdbc_jdbcUrl, jdbc_user, jdbc_password );
			} catch ( Exception e ) {
				ExceptionUtil.throwActualException( e );
			}
		} else if( connectType.equals( TYP_POOL ) ) {
			try {
				connection = dataPool.getConnection();
			} catch ( Exception e ) {
				ExceptionUtil.throwActualException( e );
			}
		} else if( connectType.equals( TYP_DATASOURCE ) ) {
			try {
				connection = dataSource.getConnection();
			} catch ( Exception e ) {
				ExceptionUtil.throwActualException( e );
			}
		}

		try {
			// Auto-commit is switched off on each returned connection, whichever branch produced
			// it, so callers must commit or roll back themselves.
			connection.setAutoCommit( false );
		} catch (SQLException e) {
			ExceptionUtil.throwActualException(e);
		}

		return connection;
	}


	/**
	 * if the connection type is connection pool, then colse the pools.
	 */
	public void close() {
		// For the jdbc and data-source types this method does nothing; only the c3p0 pool is
		// closed here.
		if( connectType.equals( TYP_POOL ) ) {
			try {
				dataPool.close();
			} catch (Exception e) {
				ExceptionUtil.throwActualException(e);
			}
		}
	}


	/**
	 * init the connection manager configuation
	 */
	private void init() {
		// The parser's constructor performs the whole parse and fills this instance's fields as a
		// side effect; the handler object itself is not kept.
		new ParserXML();
		if( connectType == null ) {
			throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<type>"} ) );
		}

		if( connectType.equals( TYP_JDBC ) ) {
			if( null == jdbc_driver || 0 == jdbc_driver.length() ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<driver>"} ) );
			}

			if( null == jdbc_user || 0 == jdbc_user.length() ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<user>"} ) );
			}

			// Decryption runs after the empty check, so an encrypted user must still be present in
			// the file; a decrypted BLANK_STR, which enUserId writes for an empty ID, becomes an
			// empty user name.
			if( jdbcUserHasEncrypt ) {
				jdbc_user = dePwd4ConnManager( USER_KEY, jdbc_user );

				if( BLANK_STR.equals( jdbc_user ) ) jdbc_user = "";
			}


			// The password is optional: a missing or empty password is left as it is even when
			// has-encrypt is true.
			if( jdbcPwdHasEncrypt ) {
				if( null != jdbc_password && 0 != jdbc_password.length() ) {
					jdbc_password = dePwd4ConnManager( PASSWORD_KEY, jdbc_password );

					if( BLANK_STR.equals( jdbc_password ) ) jdbc_password = "";
				}
			}

			if( null == jdbc_jdbcUrl || 0 == jdbc_jdbcUrl.length() ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<jdbc-url>"} ) );
			}

			// init driver
			try {
				// Loading the driver class lets a driver register itself with DriverManager before
				// getConnection calls DriverManager.getConnection.
				Class.forName( jdbc_driver );
			} catch ( Exception e ) {
				throw new RuntimeException( MultiLanguageResourceBundle.getInstance().getString( "ConnectionManager.init.jdbcDriver.failed", new String[]{e.getMessage()} ), e );
			}
		} else if( connectType.equals( TYP_POOL ) ) {
			// The pool type reads its settings only from <property name=...> elements; the
			// top-level driver, jdbc-url, user and password elements are not used in this branch.
			if( null == pool_driver || 0 == pool_driver.length() ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<property name=\"driver\">"} ) );
			}
			if( null == pool_jdbcUrl || 0 == pool_jdbcUrl.length() ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<property name=\"jdbcUrl\">"} ) );
			}
			if( null == pool_user || 0 == pool_user.length() ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<property name=\"user\">"} ) );
			}

			if( poolUserHasEncrypt ) {
				pool_user = dePwd4ConnManager( USER_KEY, pool_user );

				if( BLANK_STR.equals( pool_user ) ) pool_user = "";
			}

			if( poolPwdHasEncrypt ) {
				if( null != pool_password && 0 != pool_password.length() ) {
					pool_password = dePwd4ConnManager( PASSWORD_KEY, pool_password );

					if( BLANK_STR.equals( pool_password ) ) pool_password = "";
				}
			}

			// -1 is the unset marker for every int pool setting, so these three sizes are
			// required; an explicit -1 in the file counts as missing.
			if( -1 == pool_initialPoolSize ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<property name=\"initialPoolSize\">"} ) );
			}
			if( -1 == pool_maxPoolSize ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<property name=\"maxPoolSize\">"} ) );
			}
			if( -1 == pool_minPoolSize ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<property name=\"minPoolSize\">"} ) );
			}

			try {
				dataPool = new ComboPooledDataSource();
				// Driver and URL are trimmed here as well as in the parser; user and password are
				// passed on as decrypted.
				dataPool.setDriverClass( pool_driver.trim() );
				dataPool.setJdbcUrl( pool_jdbcUrl.trim() );
				dataPool.setUser( pool_user );
				dataPool.setInitialPoolSize( pool_initialPoolSize );
				dataPool.setMaxPoolSize( pool_maxPoolSize );
				dataPool.setMinPoolSize( pool_minPoolSize );

				// Optional settings reach c3p0 only when configured, so c3p0's own defaults apply
				// otherwise; for int settings any value of 0 or above counts as configured.
				if( null != pool_password ) dataPool.setPassword( pool_password );
				if( null != pool_automaticTestTable ) dataPool.setAutomaticTestTable( pool_automaticTestTable );
				if( pool_checkoutTimeout > -1 ) dataPool.setCheckoutTimeout( pool_checkoutTimeout );
				if( pool_idleConnectionTestPeriod > -1 ) dataPool.setIdleConnectionTestPeriod( pool_idleConnectionTestPeriod );
				if( pool_maxIdleTime > -1 ) dataPool.setMaxIdleTime( pool_maxIdleTime );
				if( pool_maxStatements > -1 ) dataPool.setMaxStatements( pool_maxStatements );
				if( pool_maxStatementsPerConnection > -1 ) dataPool.setMaxStatementsPerConnection( pool_maxStatementsPerConnection );

				if( pool_acquireIncrement > -1 ) dataPool.setAcquireIncrement( pool_acquireIncrement );
				if( pool_acquireRetryAttempts > -1 ) dataPool.setAcquireRetryAttempts( pool_acquireRetryAttempts );
				if( pool_acquireRetryDelay > -1 ) dataPool.setAcquireRetryDelay( pool_acquireRetryDelay );
				// The four boolean settings are set unconditionally, so an absent property means
				// false rather than c3p0's default.
				dataPool.setAutoCommitOnClose( pool_autoCommitOnClose );
				dataPool.setBreakAfterAcquireFailure( pool_breakAfterAcquireFailure );
				if( null != pool_connectionTesterClassName ) dataPool.setConnectionTesterClassName( pool_connectionTesterClassName );

				if( pool_numHelperThreads > -1 ) dataPool.setNumHelperThreads( pool_numHelperThreads );
				if( null != pool_preferredTestQuery ) dataPool.setPreferredTestQuery( pool_preferredTestQuery );
				if( pool_propertyCycle > -1 ) dataPool.setPropertyCycle( pool_propertyCycle );
				dataPool.setTestConnectionOnCheckout( pool_testConnectionOnCheckout );
				dataPool.setTestConnectionOnCheckin( pool_testConnectionOnCheckin );

				// Checking out and returning one connection makes a bad URL, driver or credentials
				// fail here at start-up instead of on the first getConnection.
				Connection testConn = dataPool.getConnection();
				testConn.close();
			} catch( Exception e ) {
				// a pool that failed its test is closed, so its helper threads end
				if( null != dataPool ) dataPool.close();
				throw new RuntimeException( MultiLanguageResourceBundle.getInstance().getString( "ConnectionManager.init.connPool.failed", new String[]{e.getMessage()} ), e );
			}
		} else if( connectType.equals( TYP_DATASOURCE ) ) {
			if( null == jndi || 0 == jndi.length() ) {
				throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<jndi-name>"} ) );
			}

			try {
				InitialContext initCtx = new InitialContext();
				// The looked-up object is cast to DataSource; if the name is bound to anything
				// else, the ClassCastException is wrapped the same way as a failed lookup.
				dataSource = (DataSource)initCtx.lookup( jndi );
			} catch ( Exception e ) {
				throw new RuntimeException( MultiLanguageResourceBundle.getInstance().getString( "ConnectionManager.init.datasource.failed", new String[]{jndi, e.getMessage()} ), e );
			}
		} else {
			// Any other type string, compared case-sensitively after trimming, is rejected with
			// the three accepted values listed in the message.
			throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "ConnectionManager.init.type.wrong", new String[]{connectType, TYP_JDBC, TYP_POOL, TYP_DATASOURCE} ) );
		}
	}


	/**
	 * Total connections held by the c3p0 pool; an SQLException is printed and 0 is returned, so 0
	 * can mean either an empty pool or a failed read.
	 */
	public int getNumConnections() {
		int i = 0;

		try {
			i = dataPool.getNumConnections();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return i;
	}


	/**
	 * Connections currently checked out of the pool; same error handling as getNumConnections.
	 */
	public int getNumBusyConnections() {
		int i = 0;

		try {
			i = dataPool.getNumBusyConnections();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return i;
	}


	/**
	 * Connections held in the pool but not in use; a failed read again gives 0.
	 */
	public int getNumIdleConnections() {
		int i = 0;

		try {
			i = dataPool.getNumIdleConnections();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return i;
	}


	/**
	 * SAX handler that reads the connection manager configuration file
	 * <p>
	 */
	private class ParserXML extends DefaultHandler {
		/**
		 * Text collected for the element that is ending; it is reset only after each endElement,
		 * so it also picks up whitespace between tags, which the trim calls remove.
		 */
		private String elementValue = null;
		/**
		 * Trimmed name attribute of the current property or sysproperty element, read in
		 * endElement and cleared there or by the start of any other element.
		 */
		private String properName = null;

		public ParserXML() {
			// Creating the Xerces factory directly fixes the parser implementation that the
			// Xerces-specific load-external-dtd feature below is set on.
			SAXParserFactory factory = new SAXParserFactoryImpl();
			SAXParser parser = null;
			InputStream is = null;

			try {
				is = ConfigManager.getInputStream( CONF_FILE_NAME );
				// do not resolve external entities or load external DTDs
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
				parser = factory.newSAXParser();
				// Parsing calls back into this handler, which writes the enclosing manager's
				// fields; exceptions from the callbacks, such as a blank name attribute or a
				// non-numeric int property, surface from here.
				parser.parse( is, this );
			} catch ( Exception e ) {
				// Each failure, including a missing config file or a rejected feature, is handed
				// to ExceptionUtil.throwActualException.
				ExceptionUtil.throwActualException( e );
			} finally {
				// The stream is closed whether or not parsing succeeded; a failure while closing
				// is printed, not rethrown.
				if( null != is ) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver the text of one element in several chunks, so chunks are
			// concatenated until endElement clears the value.
			if( null == elementValue ) {
				elementValue = new String( ch, start, length );
			} else {
				elementValue = elementValue + new String( ch, start, length );
			}
		}

		@Override
		public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException {
			// has-encrypt is read at the start tag because attributes are only available there,
			// while the value itself is stored later in endElement.
			if( "property".equals( qName ) ) {
				properName = atts.getValue( "name" );
				if( null == properName || properName.trim().length() == 0 ) {
					throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<property>/@name"} ) );
				} else {
					properName = properName.trim();

					// Only the user and password properties carry an encryption flag; has-encrypt
					// is compared ignoring case, so TRUE also counts.
					if( "user".equals( properName ) ) {
						if( "true".equalsIgnoreCase( atts.getValue( "has-encrypt" ) ) ) poolUserHasEncrypt = true;
					} else if( "password".equals( properName ) ) {
						if( "true".equalsIgnoreCase( atts.getValue( "has-encrypt" ) ) ) poolPwdHasEncrypt = true;
					}
				}
			} else if( "user".equals( qName ) ) {
				// Top-level user and password elements belong to the jdbc type and set the jdbc
				// flags instead of the pool flags.
				if( "true".equalsIgnoreCase( atts.getValue( "has-encrypt" ) ) ) jdbcUserHasEncrypt = true;
			} else if( "password".equals( qName ) ) {
				if( "true".equalsIgnoreCase( atts.getValue( "has-encrypt" ) ) ) jdbcPwdHasEncrypt = true;
			} else if( "sysproperty".equals( qName ) ) {
				// A sysproperty names a Java system property that endElement sets from the
				// element's text.
				properName = atts.getValue( "name" );
				if( null == properName || properName.trim().length() == 0 ) {
					throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<sysproperty>/@name"} ) );
				} else {
					properName = properName.trim();
				}
			} else {
				// Clearing the name on any other element keeps a stale property name from being
				// applied by a later end tag.
				properName = null;
			}
		}

		@Override
		public void endElement( String uri, String localName, String qName ) throws SAXException {
			// Values are stored when the element ends, since only then has all its text been
			// collected; an empty <type> is rejected at once.
			if( "type".equals( qName ) ) {
				if( null == elementValue || elementValue.trim().length() == 0 ) {
					throw new IllegalArgumentException( MultiLanguageResourceBundle.getInstance().getString( "null", new String[]{"<type>"} ) );
				} else {
					connectType = elementValue.trim();
				}
			} else if( "driver".equals( qName ) ) {
				// Top-level elements feed the jdbc and jndi settings; an element closing with no
				// text at all since the previous end tag leaves the field unchanged.
				if( null != elementValue ) jdbc_driver = elementValue.trim();
			} else if( "jdbc-url".equals( qName ) ) {
				if( null != elementValue ) jdbc_jdbcUrl = elementValue.trim();
			} else if( "user".equals( qName ) ) {
				if( null != elementValue ) jdbc_user = elementValue.trim();
			} else if( "password".equals( qName ) ) {
				if( null != elementValue ) jdbc_password = elementValue.trim();
			} else if( "jndi-name".equals( qName ) ) {
				if( null != elementValue ) jndi = elementValue.trim();
			} else if( "property".equals( qName ) ) {
				// Property names are matched ignoring case, so name="JDBCURL" sets the same field
				// as jdbcUrl; unrecognised names are skipped without error.
				if( "driver".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_driver = elementValue.trim();
				} else if( "jdbcUrl".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_jdbcUrl = elementValue.trim();
				} else if( "user".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_user = elementValue.trim();
				} else if( "password".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_password = elementValue.trim();
				} else if( "automaticTestTable".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_automaticTestTable = elementValue.trim();
				} else if( "checkoutTimeout".equalsIgnoreCase( properName ) ) {
					// Int values go through Integer.parseInt, so text such as "30s" throws
					// NumberFormatException and aborts the whole parse.
					if( null != elementValue )  pool_checkoutTimeout = Integer.parseInt( elementValue.trim() );
				} else if( "idleConnectionTestPeriod".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_idleConnectionTestPeriod = Integer.parseInt( elementValue.trim() );
				} else if( "initialPoolSize".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_initialPoolSize = Integer.parseInt( elementValue.trim() );
				} else if( "maxIdleTime".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_maxIdleTime = Integer.parseInt( elementValue.trim() );
				} else if( "maxPoolSize".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_maxPoolSize = Integer.parseInt( elementValue.trim() );
				} else if( "minPoolSize".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_minPoolSize = Integer.parseInt( elementValue.trim() );
				} else if( "maxStatements".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_maxStatements = Integer.parseInt( elementValue.trim() );
				} else if( "maxStatementsPerConnection".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_maxStatementsPerConnection = Integer.parseInt( elementValue.trim() );
				} else if( "acquireIncrement".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_acquireIncrement = Integer.parseInt( elementValue.trim() );
				} else if( "acquireRetryAttempts".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_acquireRetryAttempts = Integer.parseInt( elementValue.trim() );
				} else if( "acquireRetryDelay".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_acquireRetryDelay = Integer.parseInt( elementValue.trim() );
				} else if( "autoCommitOnClose".equalsIgnoreCase( properName ) ) {
					// new Boolean gives true only for "true" in any letter case; any other text,
					// such as "yes" or "1", yields false.
					if( null != elementValue ) pool_autoCommitOnClose = new Boolean( elementValue.trim() ).booleanValue();
				} else if( "breakAfterAcquireFailure".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_breakAfterAcquireFailure = new Boolean( elementValue.trim() ).booleanValue();
				} else if( "connectionTesterClassName".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_connectionTesterClassName = elementValue.trim();
				} else if( "numHelperThreads".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_numHelperThreads = Integer.parseInt( elementValue.trim() );
				} else if( "preferredTestQuery".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_preferredTestQuery = elementValue.trim();
				} else if( "propertyCycle".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_propertyCycle = Integer.parseInt( elementValue.trim() );
				} else if( "testConnectionOnCheckout".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_testConnectionOnCheckout = new Boolean( elementValue.trim() ).booleanValue();
				} else if( "testConnectionOnCheckin".equalsIgnoreCase( properName ) ) {
					if( null != elementValue ) pool_testConnectionOnCheckin = new Boolean( elementValue.trim() ).booleanValue();
				}

				// Cleared so the text of a following element is never stored under this property's
				// name.
				properName = null;
			} else if( "sysproperty".equalsIgnoreCase( qName ) ) {
				// Sets the JVM-wide system property while parsing, so it is already in place
				// before init loads a driver, builds the pool or looks up the data source.
				if( null != elementValue ) System.setProperty( properName, elementValue.trim() );

				properName = null;
			}

			// clear the value
			elementValue = null;
		}
	}

}
