package progress.message.db;

import java.io.IOException;
import java.util.Properties;

import progress.message.broker.ConfigProperties;
import progress.message.db.jdbc.JDBCDatabase;

/**
 * Makes the broker database that a broker's db settings describe.
 */
public class DBFactory {
    public static final String EMBEDDED_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    public static final String EMBEDDED_PREFIX = "jdbc:derby:";

    /**
     * Takes DATABASE_STORE_TYPE, BROKER_NAME, and for an Embedded store MQSTORE_DB_CONNECT,
     * for an External one DB_CONNECT, DB_USER, DB_PASSWORD, JDBC_DRIVER and DB_PROPERTIES.
     */
    public static Db createBrokerDb(Properties dbProps) throws EDatabaseException {
        // The broker name goes to the database unchanged on both the Embedded and the External
        // path.
        String brokerName = dbProps.getProperty("BROKER_NAME");
        Properties props = new Properties();
        // Only the exact string "Embedded" picks the embedded store, since equals is
        // case-sensitive; any other value, null included, takes the External path.
        if ("Embedded".equals(dbProps.getProperty("DATABASE_STORE_TYPE"))) {
            // An embedded store gets empty connection properties and no db properties file. The
            // URL is the prefix plus the setting, e.g. "jdbc:derby:store"; a missing setting gives
            // "jdbc:derby:null".
            return createJDBCDatabase(EMBEDDED_PREFIX + dbProps.getProperty("MQSTORE_DB_CONNECT"),
                                      brokerName, props, EMBEDDED_DRIVER, null);
        }
        // without a user or password the JDBC driver takes its own default
        if (dbProps.getProperty("DB_USER") != null)
            props.put("user", dbProps.getProperty("DB_USER"));
        if (dbProps.getProperty("DB_PASSWORD") != null)
            props.put("password", dbProps.getProperty("DB_PASSWORD"));
        return createJDBCDatabase(dbProps.getProperty("DB_CONNECT"), brokerName, props,
                                  dbProps.getProperty("JDBC_DRIVER"), dbProps.getProperty("DB_PROPERTIES"));
    }

    /**
     * Loads the JDBC driver and the db properties file (none for an Embedded store).
     * props holds the user and password of the connection.
     */
    public static JDBCDatabase createJDBCDatabase(String connect, String brokerName, Properties props,
                                                  String driver, String dbPropertiesFile)
        throws EDatabaseException {
        // Any failure becomes an EDatabaseException naming the driver: no such class, no no-arg
        // constructor, or a null driver name.
        try {
            // a new instance registers the driver again after an engine shutdown
            Class.forName(driver).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new EDatabaseException("Cannot load JDBC driver " + driver + "; " + e);
        }
        // The flag is set only after the embedded driver loaded without error.
        if (EMBEDDED_DRIVER.equals(driver))
            Db.s_embeddedStarted = true;

        // Without a file an empty Properties goes on, so JDBCDatabase never gets null here.
        Properties dbProperties = new Properties();
        if (dbPropertiesFile != null) {
            ConfigProperties config = new ConfigProperties();
            config.set(dbPropertiesFile);
            try {
                // A read failure surfaces as an EDatabaseException naming the file.
                dbProperties = config.getPropertyObject();
            } catch (IOException e) {
                throw new EDatabaseException("Cannot load db properties file " + dbPropertiesFile + "; " + e);
            }
        }
        return new JDBCDatabase(connect, brokerName, props, dbProperties);
    }
}
