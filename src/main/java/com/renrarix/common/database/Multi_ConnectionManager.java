/*
 * Reads an XML configuration file through a SAX handler into instance fields, checks them, and
 * prepares one of three ways to get JDBC connections: DriverManager, a c3p0 pool, or a DataSource
 * looked up through JNDI. Instances are cached per config file name in a static map and are
 * created only through the synchronized getInstance(String). The constructor runs init, which
 * parses the file named by the static configFileName, so that field must be set right before
 * construction. Values marked has-encrypt are checked against an 8-byte check value and
 * DES-decrypted before use. getConnection hands out connections with auto-commit off, and close
 * shuts down only a pool.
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
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * use c3p0 to implement the Connection
 * Connection manager, it can return connection to you by three methods:
 * <li>1. jdbc
 * <li>2. datasource
 * <li>3. connection pool
 */

public class Multi_ConnectionManager
{
    /**
     * Accepted values of the <type> element; init compares the trimmed text with equals, so case
     * matters.
     */
    private final static String TYP_JDBC = "jdbc";
    private final static String TYP_POOL = "connection-pool";
    private final static String TYP_DATASOURCE = "data-source-pool";
    /**
     * Key bytes passed to SecurityUtil both by enPassword and by the decryption in init, so a
     * password must be decrypted with the same key it was encrypted with.
     */
    public final static byte[] PASSWORD_KEY = "<password-key>".getBytes();
    /**
     * Same role as PASSWORD_KEY, but for encrypted user names (enUserId and init).
     */
    public final static byte[] USER_KEY = "<user-key>".getBytes();
    /**
     * Placeholder of six spaces: enPassword and enUserId encrypt it in place of null or empty
     * input, and init turns a decrypted value equal to it back into "", so an empty value can
     * still be stored encrypted.
     */
    public final static String BLANK_STR = "      ";
    
    /**
     * Name used by the no-argument getInstance.
     */
    private static String DEFAULT_CONFIG_FILE_NAME = "connection-manager.xml";
    /**
     * Static hand-off to ParserXML, which reads this name to open the file; getInstance(String)
     * sets it just before the constructor runs.
     */
    private static String configFileName = null;
    /**
     * Holds whatever instance getInstance returned last; it is reassigned on every call.
     */
    private static Multi_ConnectionManager  multiConnectionManager = null;
    /**
     * Cache from config file name to instance, created lazily; once a name is stored, later calls
     * with that name get the same instance.
     */
    private static Map<String, Multi_ConnectionManager> multiConnectionManagerHashMap = null;
    
    /**
     * Set from the trimmed <type> text by the parser; init throws if it is still null.
     */
    private String connectType = null;

    private ComboPooledDataSource dataPool = null;
    private DataSource dataSource = null;

    private String jdbc_driver = null;
    private String jdbc_jdbcUrl = null;
    private String jdbc_user = null;
    private String jdbc_password = null;
    /**
     * These flags come from has-encrypt="true" on the <user> and <password> elements; the parser
     * only ever sets them to true.
     */
    private boolean jdbcUserHasEncrypt = false;
    private boolean jdbcPwdHasEncrypt = false;
    
    private String pool_driver = null;
    private String pool_jdbcUrl = null;
    private String pool_user = null;
    private boolean poolUserHasEncrypt = false;
    private boolean poolPwdHasEncrypt = false;
    private String pool_password = null;
    private String pool_automaticTestTable = null;
    
    /**
     * -1 means not configured: init throws for the three size settings, and skips the c3p0 setter
     * for the others, which leaves the pool's own default. An explicit -1 in the file counts as
     * unset.
     */
    private int pool_checkoutTimeout = -1;
    private int pool_idleConnectionTestPeriod = -1;
    private int pool_initialPoolSize = -1;
    private int pool_maxIdleTime = -1;
    private int pool_maxPoolSize = -1;
    private int pool_minPoolSize = -1;
    private int pool_maxStatements = -1;
    
    /**
     * Filled from <jndi-name>; used only when the type is data-source-pool.
     */
    private String jndi = null;
    
    /**
     * Must run before the constructor, because init parses the file named here;
     * getInstance(String) calls it for that reason.
     */
    public static void setConfigFileName(String configFileName)
    {
        Multi_ConnectionManager.configFileName = configFileName;
    }
    
    /**
     * Construction parses and checks the whole configuration and can throw
     * IllegalArgumentException or RuntimeException, in which case getInstance stores nothing in
     * the cache.
     */
    private Multi_ConnectionManager()
    {
        this.init();
    }
    
    public synchronized static Multi_ConnectionManager getInstance()
    {
        // Replaces any name set earlier through setConfigFileName with the default before
        // delegating.
        configFileName = DEFAULT_CONFIG_FILE_NAME;
        multiConnectionManager = getInstance(configFileName);
        return multiConnectionManager;
    }

    /**
     * Gives the text to put in a password element marked has-encrypt="true"; null or empty input
     * becomes BLANK_STR first, which init maps back to "".
     */
    public static String enPassword(String pwd)
    {
        if (null == pwd || 0 == pwd.length())
        {
            pwd = BLANK_STR;
        }
        return SecurityUtil.enPwd4ConnManager(PASSWORD_KEY, pwd);
    }

    /**
     * Same as enPassword, but uses USER_KEY, for user elements marked has-encrypt="true".
     */
    public static String enUserId(String pwd)
    {
        if (null == pwd || 0 == pwd.length())
        {
            pwd = BLANK_STR;
        }
        return SecurityUtil.enPwd4ConnManager(USER_KEY, pwd);
    }

    /**
     * decrypt password  for connection manager, it will check the password's signature.
     * @param r_key
     * @param str
     * @return
     */
    private String dePwd4ConnManager(byte[] r_key, String str)
    {
        // init checks for empty values before calling, so it never gets null back from these early
        // returns.
        if (null == str || 0 == str.length())
        {
            return null;
        }
        if (null == r_key || 0 == r_key.length)
             return null;
        // The decoded bytes are the DES ciphertext followed by an 8-byte check value.
        byte[] tmp = SecurityUtil.revertByBase64(str);
        // Needs at least 9 bytes so the ciphertext part is not empty; text that decodes to 8 bytes
        // or fewer is rejected.
        if (tmp.length <= 8)
        {
            throw new IllegalArgumentException("password["+str+"]'s length must be greater than 8!");
        }
        
        /*
         * begin to check the MD5 sign
         */
        byte[] encrypByte = new byte[tmp.length-8];
        // For example, with 24 decoded bytes, bytes 0 to 15 are the ciphertext and bytes 16 to 23
        // are the stored check value.
        System.arraycopy(tmp, 0, encrypByte, 0, encrypByte.length);
        byte[] sign = new byte[8];
        // Only the first 8 bytes of the digest are compared.
        System.arraycopy(SecurityUtil.getSignByMD5(encrypByte), 0, sign, 0, sign.length);
        byte[] oldSign = new byte[8];
        System.arraycopy(tmp, tmp.length-8, oldSign, 0, oldSign.length);
        // A mismatch means the text was altered or was not made with the matching key and format;
        // decryption is not attempted.
        if (!Arrays.equals(oldSign, sign))
        {
            throw new IllegalArgumentException("password["+str+"] error!");
        }
        // The decrypted bytes become a String in the platform default charset.
        byte[] realPwd = SecurityUtil.decryptByDES(SecurityUtil.getKeyByDES(r_key), encrypByte);
        return new String(realPwd);
    }

    public synchronized static Multi_ConnectionManager getInstance(String configFileName)
    {
        // An empty name is rejected, the same as null.
        if (null == configFileName || 0 == configFileName.length())
        {
            throw new IllegalArgumentException("configFileName is null.");
        }
        // The method is synchronized, so two threads cannot both create the map or both build an
        // instance for the same name.
        if (null == multiConnectionManagerHashMap)
            multiConnectionManagerHashMap = new HashMap<String, Multi_ConnectionManager>();
        multiConnectionManager = multiConnectionManagerHashMap.get(configFileName);
        // On a cache miss the constructor parses the file; if it throws, put is skipped and the
        // next call with that name tries again.
        if (null == multiConnectionManager)
        {
            // Must come before the constructor, which reads configFileName through init and
            // ParserXML.
            setConfigFileName(configFileName);
            multiConnectionManager = new Multi_ConnectionManager();
            multiConnectionManagerHashMap.put(configFileName, multiConnectionManager);
        }
        return multiConnectionManager;
    }
    
    /**
     * get Connetcion from connection manager
     * @return
     */
    public Connection getConnection()
    {
        Connection connection = null;
        // get connection via jdbc
        if (this.connectType.equals(TYP_JDBC))
        {
            try{
            	System.out.println(this.jdbc_jdbcUrl+" "+this.jdbc_user);
                // Opens a new physical connection on each call; DriverManager finds the driver
                // class that init loaded with Class.forName.
                connection = DriverManager.getConnection(this.jdbc_jdbcUrl, this.jdbc_user, this.jdbc_password);
            }catch (Exception e)
            {
                ExceptionUtil.throwActualException(e);
            }
        }
        // get connection via connection-pool
        else if (this.connectType.equals(TYP_POOL))
        {
            try{
                // Checks a connection out of the c3p0 pool, waiting up to checkoutTimeout when one
                // was configured.
                connection = this.dataPool.getConnection();
            }catch (Exception e){
                ExceptionUtil.throwActualException(e);
            }
        }
        // get connection via data-source-pool
        else if (this.connectType.equals(TYP_DATASOURCE))
        {
            try{
                connection = this.dataSource.getConnection();
            }catch (Exception e){
                ExceptionUtil.throwActualException(e);
            }
        }
        // Auto-commit is turned off for connections from all three sources, so callers must commit
        // or roll back themselves.
        try
        {
            connection.setAutoCommit(false);
        }catch (SQLException e){
            ExceptionUtil.throwActualException(e);
        }
        return connection;        
    }
    
    /**
     * close the connection if use connection pool
     */
    public void close()
    {
        // Only the pool type holds resources in this class; for jdbc and data-source-pool the call
        // does nothing. The closed pool stays in the cached instance.
        if (this.connectType.equals(TYP_POOL))
        {
            try
            {
                this.dataPool.close();
            }catch (Exception e){
                ExceptionUtil.throwActualException(e);
            }
        }
    }
    
    private void init()
    {
        // Building the handler parses the whole file and fills this instance's fields as it goes;
        // every check below depends on that having finished.
        new ParserXML();
        /*
         * check the connectionType, the value must be one of jdbc or conn-pool or data-source
         */
        if (null == this.connectType)
        {
            throw new IllegalArgumentException(
                    MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<type>"}));
        }
        else if (this.connectType.equals(TYP_JDBC))
        {
            // Driver and user are checked before decryption, so dePwd4ConnManager gets a non-empty
            // value.
            if (null == this.jdbc_driver || 0 == this.jdbc_driver.length())
            {
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<driver>"}));
            }
            
            if (null == this.jdbc_user || 0 == this.jdbc_user.length())
            {
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<user>"}));
            }
            if (this.jdbcUserHasEncrypt){
                this.jdbc_user = dePwd4ConnManager(USER_KEY, this.jdbc_user);
                // Undoes the BLANK_STR padding that enUserId applies to an empty user name.
                if (BLANK_STR.equals(this.jdbc_user)){
                    this.jdbc_user = "";
                }
            }
            // A missing or empty password is left as is; only a non-empty value marked has-encrypt
            // is decrypted.
            if (this.jdbcPwdHasEncrypt){
                if (null != this.jdbc_password && 0 != this.jdbc_password.length()){
                    this.jdbc_password = dePwd4ConnManager(PASSWORD_KEY, this.jdbc_password);
                    if (BLANK_STR.equals(this.jdbc_password)){
                        this.jdbc_password = "";
                    }
                }
            }
            if (null == this.jdbc_jdbcUrl || 0 == this.jdbc_jdbcUrl.length())
            {
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<jdbc-url>"}));
            }
            try
            {
                // Loads the driver class so DriverManager can find it later; a failure is wrapped
                // in a RuntimeException with a localized message.
                Class.forName(this.jdbc_driver);
            }catch (Exception e){
                throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
                        "ConnectionManager.init.jdbcDriver.failed", new String[] {e.getMessage()}), e);
            }
        }
        /*
        // get connection from connection pool
        */
        else if (this.connectType.equals(TYP_POOL))
        {
            // For the pool type, driver, jdbcUrl and user are required properties.
            if (null == this.pool_driver || 0 == this.pool_driver.length()){
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<property name=\"driver\">"}));
            }
            if (null == this.pool_jdbcUrl || 0 == this.pool_jdbcUrl.length()){
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<property name=\"jdbcUrl\">"}));
            }
            if (null == this.pool_user || 0 == this.pool_user.length()){
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<property name=\"user\">"}));
            }
            if (this.poolUserHasEncrypt){
                this.pool_user = this.dePwd4ConnManager(USER_KEY, this.pool_user);
                if (BLANK_STR.equals(this.pool_user)){
                    this.pool_user = "";
                }
            }
            if (this.poolPwdHasEncrypt){
                if (null != this.pool_password && 0 != this.pool_password.length()){
                    this.pool_password = dePwd4ConnManager(PASSWORD_KEY, this.pool_password);
                    if (BLANK_STR.equals(this.pool_password)){
                        this.pool_password = "";
                    }
                }
            }
            // The three sizes have no fallback here and are not checked against each other; any
            // that stays -1 is reported as missing.
            if (-1 == this.pool_initialPoolSize){
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<property name=\"initialPoolSize\">"}));
            }
            if (-1 == this.pool_maxPoolSize){
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<property name=\"maxPoolSize\">"}));
            }
            if (-1 == this.pool_minPoolSize){
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<property name=\"minPoolSize\">"}));
            }
            try
            {
                this.dataPool = new ComboPooledDataSource();
                // Driver and URL are trimmed again, although the parser already trims them.
                this.dataPool.setDriverClass(this.pool_driver.trim());
                this.dataPool.setJdbcUrl(this.pool_jdbcUrl.trim());
                this.dataPool.setUser(this.pool_user);
                this.dataPool.setInitialPoolSize(this.pool_initialPoolSize);
                this.dataPool.setMaxPoolSize(this.pool_maxPoolSize);
                this.dataPool.setMinPoolSize(this.pool_minPoolSize);
                // The password is set only when configured, so a missing password leaves the
                // pool's own value.
                if (null != this.pool_password){
                    this.dataPool.setPassword(this.pool_password);
                }
                if (null != this.pool_automaticTestTable){
                    this.dataPool.setAutomaticTestTable(this.pool_automaticTestTable);
                }
                // The test is > -1, so an explicit 0 is still passed to c3p0.
                if (this.pool_checkoutTimeout > -1){
                    this.dataPool.setCheckoutTimeout(this.pool_checkoutTimeout);
                }
                if (this.pool_idleConnectionTestPeriod > -1){
                    this.dataPool.setIdleConnectionTestPeriod(this.pool_idleConnectionTestPeriod);
                }
                if (this.pool_maxIdleTime > -1){
                    this.dataPool.setMaxIdleTime(this.pool_maxIdleTime);
                }
                if (this.pool_maxStatements > -1){
                    this.dataPool.setMaxStatements(this.pool_maxStatements);
                }
                
                // This test checkout opens a real connection at startup, so a bad URL or
                // credentials fails here instead of on first use; the connection goes straight
                // back.
                Connection conn = this.dataPool.getConnection();
                conn.close();
            }catch (Exception e){
                // a pool that failed its test is closed, so its helper threads end
                if (null != this.dataPool){
                    this.dataPool.close();
                }
                throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
                        "ConnectionManager.init.connPool.failed", new String[] {e.getMessage()}), e);
            }
        }
        /*
        // get connection from data-source
        */
        else if (this.connectType.equals(TYP_DATASOURCE))
        {
            if (null == this.jndi || 0 == this.jndi.length())
            {
                throw new IllegalArgumentException(
                        MultiLanguageResourceBundle.getInstance().getString("null", new String[] {"<jndi-name>"}));
            }
            try
            {
                // Uses the default JNDI environment; an object that is not a DataSource fails the
                // cast and is wrapped like a lookup failure.
                InitialContext cxt = new InitialContext();
                this.dataSource = (DataSource)(cxt.lookup(this.jndi));
            }catch (Exception e)
            {
                throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString(
                        "ConnectionManager.init.datasource.failed", new String[] {this.jndi, e.getMessage()}), e);
            }
        }
        else
        {
            // The message lists the rejected value and the three accepted types.
            throw new IllegalArgumentException(
                    MultiLanguageResourceBundle.getInstance().getString("ConnectionManager.init.type.wrong",
                            new String[] {this.connectType, TYP_JDBC, TYP_POOL, TYP_DATASOURCE}));
        }
    }
    
    /**
     * parse the xml
     */
    private class ParserXML extends DefaultHandler
    {
        /**
         * Text gathered since the last end tag; endElement resets it to null every time.
         */
        private String elementValue = null;
        /**
         * Name attribute of the current property or sysproperty element; null for other elements.
         */
        private String properName = null;
        
        public ParserXML()
        {
            // The Xerces factory is created directly instead of through
            // SAXParserFactory.newInstance.
            SAXParserFactory factory = new SAXParserFactoryImpl();
            InputStream is = null;
            try
            {
                // external entities and DTDs are never resolved
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                is = ConfigManager.getInputStream(configFileName);
                SAXParser parser = factory.newSAXParser();
                // Parsing runs synchronously through the callbacks below, so all fields are set
                // before the constructor returns to init.
                parser.parse(is, this);
            }catch (Exception e){
                ExceptionUtil.throwActualException(e);
            }
            finally
            {
                // The stream is closed whether or not parsing succeeded; a failure to close is
                // only printed.
                if (null != is)
                {
                    try
                    {
                        is.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * SAX may deliver one element's text in several chunks, so they are joined. Whitespace
         * from a parent element before a child tag also ends up in the buffer, and the trims in
         * endElement remove it.
         */
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException
        {
            if (null == this.elementValue)
            {
                this.elementValue = new String(ch, start, length);
            }
            else
            {
                this.elementValue += new String(ch, start, length);
            }
        }
        
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException
        {
            // has-encrypt flags are read here at the start tag, the values arrive at the end tag,
            // and init combines the two.
            if ("property".equals(qName))
            {
                this.properName = attributes.getValue("name");
                if (null == this.properName || this.properName.trim().length() == 0)
                {
                    throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString(
                            "null", new String[] { "<property>/@name" }));
                }
                this.properName = this.properName.trim();
                // Here the property names are compared with equals, while endElement matches
                // property names ignoring case.
                if ("user".equals(this.properName))
                {
                    if ("true".equalsIgnoreCase(attributes.getValue("has-encrypt")))
                        poolUserHasEncrypt = true;
                }
                else if ("password".equals(this.properName))
                {
                    if ("true".equalsIgnoreCase(attributes.getValue("has-encrypt")))
                        poolPwdHasEncrypt = true;
                }
            }
            else if ("user".equals(qName))
            {
                if ("true".equalsIgnoreCase(attributes.getValue("has-encrypt")))
                    jdbcUserHasEncrypt = true;
            }
            else if ("password".equals(qName))
            {
                if ("true".equalsIgnoreCase(attributes.getValue("has-encrypt")))
                    jdbcPwdHasEncrypt = true;
            }
            else if ("sysproperty".equals(qName))
            {
                // The name is kept until the end tag, where it becomes the key of a JVM system
                // property.
                this.properName = attributes.getValue("name");
                if (null == this.properName || this.properName.trim().length() == 0)
                {
                    throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString(
                            "null", new String[] { "<sysproperty>/@name" }));
                }
                this.properName = this.properName.trim();
            }
            else
            {
                // Any other start tag clears properName.
                this.properName = null;
            }
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException
        {
            if ("type".equals(qName))
            {
                // An empty or all-whitespace <type> is rejected at once, during parsing.
                if (null == this.elementValue || this.elementValue.trim().length() == 0)
                {
                    throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString(
                        "null", new String[] {"<type>"}));
                }
                connectType = this.elementValue.trim();
            }
            else if ("driver".equals(qName))
            {
                // An empty element leaves elementValue null, so the field keeps its earlier value.
                if (null != this.elementValue) jdbc_driver = this.elementValue.trim();
            }
            else if ("jdbc-url".equals(qName))
            {
                if (null != this.elementValue) jdbc_jdbcUrl = this.elementValue.trim();
            }
            else if ("user".equals(qName))
            {
                if (null != this.elementValue) jdbc_user = this.elementValue.trim();
            }
            else if ("password".equals(qName))
            {
                if (null != this.elementValue) jdbc_password = this.elementValue.trim();
            }
            else if ("jndi-name".equals(qName))
            {
                if (null != this.elementValue) jndi = this.elementValue.trim();
            }
            else if ("property".equals(qName))
            {
                // Property names match ignoring case, so "JDBCURL" and "jdbcUrl" both fill
                // pool_jdbcUrl; unknown names are ignored.
                if ("driver".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue) pool_driver = this.elementValue.trim();
                }
                else if ("jdbcUrl".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue) pool_jdbcUrl = this.elementValue.trim();
                }
                else if ("user".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue) pool_user = this.elementValue.trim();
                }
                else if ("password".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue) pool_password = this.elementValue.trim();
                }
                else if ("automaticTestTable".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue) pool_automaticTestTable = this.elementValue.trim();
                }
                else if ("checkoutTimeout".equalsIgnoreCase(properName))
                {
                    // Integer.parseInt throws NumberFormatException on non-numeric text, which
                    // stops the parse and the construction.
                    if (null != this.elementValue) pool_checkoutTimeout = Integer.parseInt(this.elementValue.trim());
                }
                else if ("idleConnectionTestPeriod".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue)
                        pool_idleConnectionTestPeriod = Integer.parseInt(this.elementValue.trim());
                }
                else if ("initialPoolSize".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue)
                        pool_initialPoolSize = Integer.parseInt(this.elementValue.trim());
                }
                else if ("maxIdleTime".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue)
                        pool_maxIdleTime = Integer.parseInt(this.elementValue.trim());
                }
                else if ("maxPoolSize".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue)
                        pool_maxPoolSize = Integer.parseInt(this.elementValue.trim());
                }
                else if ("minPoolSize".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue)
                        pool_minPoolSize = Integer.parseInt(this.elementValue.trim());
                }
                else if ("maxStatements".equalsIgnoreCase(properName))
                {
                    if (null != this.elementValue)
                        pool_maxStatements = Integer.parseInt(this.elementValue.trim());
                }
                // Cleared so the name does not carry over to a later element.
                this.properName = null;
            }
            else if ("sysproperty".equalsIgnoreCase(qName))
            {
                // Sets a JVM-wide system property while parsing, before init checks anything, so
                // it stays set even if construction fails later.
                if (null != this.elementValue)
                    System.setProperty(this.properName, this.elementValue.trim());
                this.properName = null;
            }
            // Reset after every end tag, so the next element's text starts empty.
            this.elementValue = null;
        }
    }
    
}
