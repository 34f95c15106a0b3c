package progress.message.db;

import java.sql.DriverManager;
import java.sql.SQLException;

import progress.message.dbsc.ISchemaDef;

/**
 * A broker database.
 */
public abstract class Db {
    // set where the embedded Derby engine was started
    static boolean s_embeddedStarted = false;

    /** opens the database connection; a second call keeps the open one */
    public abstract void start() throws EDatabaseException;

    public abstract void close() throws EDatabaseException;

    /** returns the db version of the database */
    public abstract int checkUpgrade() throws EDatabaseException;

    public abstract int getLatestSupportedDbVersion();

    public abstract ISchemaDef getSchemaDef();

    /** stores the latest supported db version in the database */
    public abstract void setDBVersion() throws EDatabaseException;

    public abstract boolean seemsConfigured() throws EDatabaseException;

    public abstract void createNewDb() throws EDatabaseException;

    /**
     * Stops the embedded Derby engine where one was started, which releases its store folders.
     */
    public static void shutdown() {
        if (!s_embeddedStarted)
            return;
        s_embeddedStarted = false;
        try {
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (SQLException sqle) {
            // Derby reports a clean shutdown as an SQLException (XJ015)
        }
    }
}
