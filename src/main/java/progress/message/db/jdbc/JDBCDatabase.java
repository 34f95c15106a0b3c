/*
 * Opens and tracks one JDBC connection per broker database, reads and writes the version row in
 * BrokerDBVer, and creates embedded Derby stores on request. start() opens the connection lazily
 * and registers the instance in the shared s_started list. close() removes the instance and drops
 * its connection, and the static shutdown() closes every instance still registered. Every SQL
 * failure passes through handleSQLException, which always throws EDatabaseException, so callers
 * handle a single exception type. SchemaDef builds its tables through acquireInternalConnection()
 * and table().
 */
package progress.message.db.jdbc;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

import progress.message.db.DBFactory;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.SchemaDef;

/**
 * A broker database reached through JDBC: an embedded Derby store or an External database.
 */
public class JDBCDatabase extends Db {
    // the databases whose internal connection is open
    static Vector s_started = new Vector();

    // from the db properties file
    public boolean   m_dbdatenull;      // the database stores null dates
    /**
     * Stands in for null when m_dbdatenull is false; the default is 1970-01-01 00:00:00 in local
     * time.
     */
    public Timestamp m_null_timestamp;  // else this value stands for null
    /**
     * The same instant as m_null_timestamp, as a java.sql.Date.
     */
    public Date      m_null_date;
    public boolean   m_dbsetbytes;      // binary columns take setBytes()
    public boolean   m_dbsettstamp;     // date columns take setTimestamp()

    String     m_connect;
    String     m_brokerName;
    Properties m_props;
    Connection m_conn;

    /**
     * props holds the user and password; dbProperties the db properties file's keys.
     */
    public JDBCDatabase(String connect, String brokerName, Properties props, Properties dbProperties) {
        m_connect = connect;
        m_brokerName = brokerName;
        m_props = props;
        // Boolean.valueOf reads only a case-insensitive "true" as true, so a value such as "yes"
        // gives false, while a missing key gives true.
        m_dbdatenull = Boolean.valueOf(dbProperties.getProperty("DB_DATE_NULL", "true").trim()).booleanValue();
        // Timestamp.valueOf throws IllegalArgumentException for a value not in yyyy-mm-dd hh:mm:ss
        // form, so a malformed setting makes construction fail.
        m_null_timestamp = Timestamp.valueOf(dbProperties.getProperty("DB_NULL_TIMESTAMP", "1970-01-01 00:00:00").trim());
        m_null_date = new Date(m_null_timestamp.getTime());
        m_dbsetbytes = Boolean.valueOf(dbProperties.getProperty("DB_SET_BYTES", "true").trim()).booleanValue();
        m_dbsettstamp = Boolean.valueOf(dbProperties.getProperty("DB_SET_TIMESTAMP", "true").trim()).booleanValue();
    }

    public void start() throws EDatabaseException {
        // A second start keeps the open connection and does not add this instance to s_started
        // twice.
        if (m_conn != null)
            return;
        m_conn = newConnection();
        s_started.add(this);
    }

    public void close() throws EDatabaseException {
        // The instance is removed before the null check, so shutdown's loop always shrinks the
        // list, even for an instance that was never started or whose close throws.
        s_started.remove(this);
        if (m_conn == null)
            return;
        try {
            m_conn.close();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } finally {
            // The field is cleared even when close fails, so a later start() opens a fresh
            // connection.
            m_conn = null;
        }
    }

    /**
     * Closes the connections that JDBCDatabases opened and left open.
     */
    public static void shutdown() {
        // Each close() removes its instance first, so this loop ends even when a close throws.
        while (!s_started.isEmpty()) {
            try {
                ((JDBCDatabase) s_started.firstElement()).close();
            } catch (EDatabaseException edbe) {
                // the connection is given up all the same
            }
        }
    }

    public Connection acquireInternalConnection() throws EDatabaseException {
        start();
        return m_conn;
    }

    public Connection newConnection() throws EDatabaseException {
        try {
            return DriverManager.getConnection(m_connect, m_props);
        } catch (SQLException sqle) {
            // Derby: database not found; PostgreSQL: invalid catalog name
            if ("XJ004".equals(sqle.getSQLState()) || "3D000".equals(sqle.getSQLState()))
                throw new EDatabaseNotExists(sqle.getMessage());
            // handleSQLException always throws, so the return below is never reached and exists
            // only to satisfy the compiler.
            handleSQLException(sqle);
            return null;
        }
    }

    public void handleSQLException(SQLException sqle) throws EDatabaseException {
        throw new EDatabaseException(sqle.getMessage() + " (SQLState " + sqle.getSQLState() + ")");
    }

    /** the name to use in SQL for a table */
    public String table(String tableName) {
        // Names pass through unchanged here; this class and SchemaDef route every table name
        // through this method.
        return tableName;
    }

    public ISchemaDef getSchemaDef() {
        return new SchemaDef(this);
    }

    public int getLatestSupportedDbVersion() {
        return SchemaDef.getLatestVersion();
    }

    public int checkUpgrade() throws EDatabaseException {
        int version = readDBVersion();
        // -1 means BrokerDBVer exists but has no row, while a missing table throws from
        // readDBVersion instead; with latest 7, a stored 7 is returned and a stored 8 throws.
        if (version < 0)
            throw new EDatabaseException("No db version in " + table("BrokerDBVer") + " of " + this);
        if (version > getLatestSupportedDbVersion())
            throw new EDatabaseException("Db version " + version + " is newer than the latest supported "
                                         + getLatestSupportedDbVersion());
        return version;
    }

    public boolean seemsConfigured() throws EDatabaseException {
        try {
            // Any failure, such as a lost connection, counts as not configured, not only a missing
            // table.
            return readDBVersion() >= 0;
        } catch (EDatabaseException edbe) {
            return false;  // no BrokerDBVer table
        }
    }

    public void setDBVersion() throws EDatabaseException {
        try {
            // Every row is deleted first, so the table ends up holding the single version row that
            // readDBVersion reads.
            PreparedStatement stmt = acquireInternalConnection().prepareStatement("delete from " + table("BrokerDBVer"));
            stmt.executeUpdate();
            stmt.close();
            // m_conn was set by the acquireInternalConnection() call above.
            stmt = m_conn.prepareStatement("insert into " + table("BrokerDBVer") + " (DbVersion, BrokerName) values (?, ?)");
            stmt.setInt(1, getLatestSupportedDbVersion());
            stmt.setString(2, m_brokerName);
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        }
    }

    public void createNewDb() throws EDatabaseException {
        // Only connect strings that start with DBFactory.EMBEDDED_PREFIX are created here; any
        // other string throws.
        if (!m_connect.startsWith(DBFactory.EMBEDDED_PREFIX))
            throw new EDatabaseException("An External database is created by its administrator: " + this);
        try {
            // Appending ;create=true makes the Derby driver create the store; that connection is
            // closed at once, and m_conn is left untouched.
            DriverManager.getConnection(m_connect + ";create=true", m_props).close();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        }
    }

    // the db version stored in BrokerDBVer, -1 where it holds none
    int readDBVersion() throws EDatabaseException {
        int version = -1;
        try {
            PreparedStatement stmt = acquireInternalConnection().prepareStatement("select DbVersion from " + table("BrokerDBVer"));
            ResultSet rs = stmt.executeQuery();
            // Only the first row is read, so with several rows the result depends on the order the
            // database returns them.
            if (rs.next())
                version = rs.getInt(1);
            rs.close();
            stmt.close();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        }
        return version;
    }

    public String toString() {
        return "JDBCDatabase broker= " + m_brokerName + " connect= " + m_connect;
    }
}
