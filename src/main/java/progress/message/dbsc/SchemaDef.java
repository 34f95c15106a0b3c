/*
 * Creates the broker database's tables from TABLES, where each row pairs a table name and its
 * column list with the db version that added it. upgradeAll creates only the rows newer than a
 * given version, createAll creates every row except TxnIndices, and createDD creates only that
 * one. Each path goes through createTable, which notifies the optional listener and runs CREATE
 * TABLE on the JDBCDatabase's internal connection. The latest version is read from the last row,
 * so the rows must stay in ascending version order.
 */
package progress.message.dbsc;

import java.sql.SQLException;
import java.sql.Statement;

import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;

/**
 * The schema of a broker database: its tables, each with the db version that brought it.
 */
public class SchemaDef implements ISchemaDef {
    /**
     * The object type code passed to IStatusListener.creatingSchemaObj for a table.
     */
    static final int TABLE = 2;
    static final String DD_TABLE = "TxnIndices";

    // version, table name, columns; oldest version first
    static final Object[][] TABLES = {
        {5, "BrokerDBVer", "DbVersion INTEGER, BrokerName VARCHAR(128)"},
        {5, "BrokerInfo", "BrokerName VARCHAR(128), BrokerId INTEGER"},
        {5, "BrokerMode", "BrokerName VARCHAR(128), BrokerMode INTEGER"},
        {5, "BrokerQoPCipher", "CipherId INTEGER, CipherName VARCHAR(128)"},
        {5, "LogTime", "LogId INTEGER, LastLogTime TIMESTAMP"},
        {5, "Selectors", "SelectorId INTEGER, Selector VARCHAR(1024)"},
        {5, "Subscriptions", "SubId INTEGER, ClientId VARCHAR(256), Topic VARCHAR(256)"},
        {5, "SyncPoint", "SyncId INTEGER, SyncTime TIMESTAMP"},
        {5, "UserIdMapping", "UserId VARCHAR(128), MappedId INTEGER"},
        {6, "BrokerState", "StateName VARCHAR(128), StateValue INTEGER"},
        {6, "QMessages", "QueueName VARCHAR(256), MsgId INTEGER, EnqueueTime TIMESTAMP"},
        {6, "QCounters", "QueueName VARCHAR(256), MsgCount INTEGER"},
        {6, "Counters", "CounterName VARCHAR(128), CounterValue INTEGER"},
        {6, "UndelMsgs", "MsgId INTEGER, Reason VARCHAR(256), UndelTime TIMESTAMP"},
        {7, "Messages", "MsgId INTEGER, Topic VARCHAR(256), ArrivalTime TIMESTAMP"},
        {7, "RouteInfo", "RouteName VARCHAR(128), RouteUrl VARCHAR(256)"},
        {7, "RBRegistry", "BrokerName VARCHAR(128), RegTime TIMESTAMP"},
        {7, DD_TABLE, "TxnId VARCHAR(128), IndexTime TIMESTAMP"},
    };

    JDBCDatabase m_db;
    IStatusListener m_listener;

    public SchemaDef(JDBCDatabase db) {
        m_db = db;
    }

    public static int getLatestVersion() {
        // The last row's version is the latest only while rows stay oldest first; with the rows
        // shown it is 7.
        return ((Integer) TABLES[TABLES.length - 1][0]).intValue();
    }

    public void setStatusListener(IStatusListener listener) {
        m_listener = listener;
    }

    public void upgradeAll(int fromVersion) throws EDatabaseException {
        for (int i = 0; i < TABLES.length; i++) {
            int version = ((Integer) TABLES[i][0]).intValue();
            // For example, fromVersion 6 creates the four version 7 tables, including TxnIndices,
            // while fromVersion 7 creates none.
            if (version > fromVersion) {
                if (m_listener != null)
                    m_listener.upgradingSchema("Creating table " + TABLES[i][1] + " of db version " + version);
                createTable(i);
            }
        }
    }

    public void createAll() throws EDatabaseException {
        createTables(false);
    }

    public void createDD() throws EDatabaseException {
        createTables(true);
    }

    // creates the duplicate-detection table, or every table but it
    void createTables(boolean dd) throws EDatabaseException {
        for (int i = 0; i < TABLES.length; i++) {
            // With dd false this matches every name except TxnIndices; with dd true it matches
            // only TxnIndices.
            if (DD_TABLE.equals(TABLES[i][1]) == dd)
                createTable(i);
        }
    }

    void createTable(int i) throws EDatabaseException {
        String name = (String) TABLES[i][1];
        if (m_listener != null)
            m_listener.creatingSchemaObj(TABLE, name, true);
        try {
            Statement stmt = m_db.acquireInternalConnection().createStatement();
            stmt.executeUpdate("CREATE TABLE " + m_db.table(name) + " (" + TABLES[i][2] + ")");
            stmt.close();
        } catch (SQLException sqle) {
            // This always throws, so a failing CREATE TABLE, such as one for an existing table,
            // stops the calling loop and leaves the earlier tables in place.
            m_db.handleSQLException(sqle);
        }
    }
}
