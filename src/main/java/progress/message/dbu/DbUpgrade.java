/*
 * Command-line tool that either upgrades an existing broker database's schema in place to the
 * latest supported version or, in dump-only mode, prints one table. main turns flag/value pairs
 * into a map, and the constructor loads that map into UpgradeContext's static fields, which every
 * other method then reads; a DbUpgrade must therefore be built before anything else runs.
 * upgradeDb opens the target, compares its stored version with the latest one and hands off to
 * doUpgradeInPlace. That method runs the schema upgrade, records the new version and can dump
 * tables for checking. Whatever happens, main writes a result file that is empty on success or
 * holds "ERROR" plus the exception text.
 */
package progress.message.dbu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import progress.message.db.DBFactory;
import progress.message.db.Db;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.IStatusListener;

/**
 *  DBUpgrade upgrades the schema of an existing broker db to the latest supported db version.
*/

public class DbUpgrade 
{
    /**
     * source Db in upgrading.
     */
    JDBCDatabase m_srcDb;
    
    /**
     * target Db in upgrading.
     */
    Db m_trgDb;    
    
    /**
     * source dd Db in upgrading, can be null.
     */
    JDBCDatabase m_ddsrcDb; 
    
    /**
     * target dd Db in upgrading, can be null.
     */
    Db m_ddtargetDb; 
           
    /**
     * Loads the parsed arguments into UpgradeContext's static settings; building a second instance
     * overwrites the same shared state.
     */
    public DbUpgrade(HashMap argsMap) throws EDbUpgradeException {
        super();
        UpgradeContext.initContext(argsMap);
    }

    /**
     * Dump a SQL table from the source DB only
     * @throws EDbUpgradeException
     * @throws EDatabaseException 
     */
    public void dumpSQLTable(String tname) throws EDbUpgradeException, EDatabaseException {
        // Construct DB properties from the upgrade context
        Properties props = new Properties();
        // A null user or password is left out because Properties, as a Hashtable, rejects null
        // values with a NullPointerException.
        if (UpgradeContext.SRC_DB_USER != null)
            props.put("user", UpgradeContext.SRC_DB_USER);
        if (UpgradeContext.SRC_DB_PASSWORD != null)
            props.put("password", UpgradeContext.SRC_DB_PASSWORD);
        // Single-element argument array that fills placeholder {0} of the localized message
        // pattern.
        Object[] objs = new Object[1];
        objs[0] = UpgradeContext.SRC_DB_CONNECT;
        Util.logln(MessageFormat.format(prAccessor.getString("SRC_DB_CONNECT"), objs));
        // Uses the SRC_* settings; in main's dump-only path these were just copied from the target
        // settings, so the table read is the one from the target database.
        JDBCDatabase srcDb = DBFactory.createJDBCDatabase(
                UpgradeContext.SRC_DB_CONNECT, 
                UpgradeContext.BROKER_NAME,
                props, 
                UpgradeContext.SRC_JDBC_DRIVER, 
                UpgradeContext.SRC_DB_PROPERTIES);
        // The connection must be opened before dumpTable can read rows from it.
        srcDb.start();
        // Passes the row limit from the context along with the table name.
        Util.dumpTable(srcDb, tname, UpgradeContext.DUMP_ROWS_MAXCT);
        srcDb.close();  // Closes connection
        // Class-level shutdown, run after the instance's connection has been closed.
        JDBCDatabase.shutdown();
    }

    /**
     * Upgrades the target only when its stored version differs from the latest supported version;
     * a database that does not exist is reported as an error and is never created here.
     */
    public void upgradeDb() throws EDbUpgradeException, EDatabaseException 
    {
        try {
            Util.logln(prAccessor.getString("STARTING_UPGRADE"));
            // The target is described entirely by the context's target properties.
            m_trgDb = DBFactory.createBrokerDb(UpgradeContext.getTargetDBProps());
            boolean isExistingDb = true;
            // EDatabaseNotExists from start is turned into a flag so that it becomes the localized
            // DB_NOT_EXISTS error below; any other EDatabaseException from start propagates
            // unchanged.
            try {
                m_trgDb.start();
            } catch (EDatabaseNotExists edne) {
                isExistingDb = false;
            }
            if (!isExistingDb) {
                String errMsg = 
                    prAccessor.getString("DB_NOT_EXISTS");
                throw new EDbUpgradeException(errMsg);
            }
            else {
                // Example: if checkUpgrade returns 5 and the latest supported version is 7, then 5
                // is passed to doUpgradeInPlace; if it returns 7, nothing changes.
                int curVer = m_trgDb.checkUpgrade();
                if (curVer == m_trgDb.getLatestSupportedDbVersion()) {
                    Util.logln(prAccessor.getString("UPGRADE_NOT_REQUIRED"));
                    // The finally block still runs on this early return, but COMPLETED_UPGRADE is
                    // not logged.
                    return;
                }
                else {
                    Util.logln("Db version= " + curVer + "; upgrading to " + m_trgDb.getLatestSupportedDbVersion());
                    doUpgradeInPlace(curVer);
                }
            }
            Util.logln(prAccessor.getString("COMPLETED_UPGRADE"));
        }
        finally {
            // Runs after success, after the early return and after any exception, so both
            // class-level shutdowns always run once upgradeDb is entered.
            JDBCDatabase.shutdown();
            Db.shutdown();
        }
    }
    
    /**
     * Applies every schema upgrade step from currentDBVersion onward through the schema
     * definition, then stores the new version on the target.
     */
    private void doUpgradeInPlace(int currentDBVersion) throws EDatabaseException {
        Util.logln(prAccessor.getString("UPGRADE_IN_PLACE"));
        Util.logln("targetDb: " + m_trgDb.toString());
        m_trgDb.start();  // open db connection
        ISchemaDef schemaDef = m_trgDb.getSchemaDef();
        // Only upgrade progress messages are logged; object-creation callbacks are ignored because
        // an in-place upgrade reports through upgradingSchema.
        schemaDef.setStatusListener(new IStatusListener() {
            public void upgradingSchema(String message) {
                Util.logln(message);
            }

            public void creatingSchemaObj(int objType, String objName,
                    boolean firstTime) {
            }
        });
        // The current version tells upgradeAll where to start.
        schemaDef.upgradeAll(currentDBVersion);
        // Detaches the listener so that later use of the same schema definition does not log
        // through it.
        schemaDef.setStatusListener(null);
        Util.logln(prAccessor.getString("SETTING_DBVERSION"));
        // Reached only if upgradeAll returned without throwing, so a failed upgrade leaves the
        // stored version as it was.
        m_trgDb.setDBVersion();

        // dump rows to help with verification 
        if (UpgradeContext.DUMP_ROWS) Util.dumpTable((JDBCDatabase) m_trgDb, "BrokerDBVer", UpgradeContext.DUMP_ROWS_MAXCT);
        // Each dump depends on DUMP_ROWS and casts the target to JDBCDatabase; a target of any
        // other Db type would fail the cast with ClassCastException.
        if (UpgradeContext.DUMP_ROWS) Util.dumpTable((JDBCDatabase) m_trgDb, "BrokerState", UpgradeContext.DUMP_ROWS_MAXCT);
        if (UpgradeContext.DUMP_ROWS) Util.dumpTable((JDBCDatabase) m_trgDb, "Counters", UpgradeContext.DUMP_ROWS_MAXCT);
        if (UpgradeContext.DUMP_ROWS) Util.dumpTable((JDBCDatabase) m_trgDb, "RBRegistry", UpgradeContext.DUMP_ROWS_MAXCT);
        if (UpgradeContext.DUMP_ROWS) Util.dumpTable((JDBCDatabase) m_trgDb, "RouteInfo", UpgradeContext.DUMP_ROWS_MAXCT);
        if (UpgradeContext.DUMP_ROWS) Util.dumpTable((JDBCDatabase) m_trgDb, "UndelMsgs", UpgradeContext.DUMP_ROWS_MAXCT);
        // Closed only on the normal path; an exception above leaves closing to upgradeDb's
        // class-level shutdowns.
        m_trgDb.close();                    
    }

    /**
     * Builds a complete schema and data dictionary on a target that is new or not yet configured,
     * and refuses a target that already looks configured.
     */
    private void doUpgradeByCopy() throws EDbUpgradeException {
        Object[] objs = new Object[1];
        objs[0] =  m_trgDb.toString();
        Util.logln(MessageFormat.format(prAccessor.getString("TRG_DB_CONNECT"), objs));

        boolean isExistingDb = true;
        try {
            try {
                m_trgDb.start();
            } catch (EDatabaseNotExists edne) {
                isExistingDb = false;
            }         
            // An existing but unconfigured target is reused as it is; only a missing one is
            // created.
            if (isExistingDb && m_trgDb.seemsConfigured()) {
                String errMsg =
                    MessageFormat.format(prAccessor.getString("DB_EXISTS"), 
                            new Object[] {m_trgDb.toString()});
                throw new EDbUpgradeException(errMsg);                    
            }
            else {                // create the database if it does not exist
                // createNewDb is followed by a second start because the first start failed and
                // left no open connection.
                if (!isExistingDb) {
                    m_trgDb.createNewDb();
                    m_trgDb.start();   // open jdbc connection
                }

                ISchemaDef schemaDef = m_trgDb.getSchemaDef();
                // Chooses a log message by object type code: 1 selects CREATING_DBOBJECT, 2
                // selects CREATING_TABLE and 3 selects CREATING_INDEX, each logged only when
                // firstTime is true. A repeat for code 3 logs INDEX_NOT_REQUIRED, and any other
                // code logs nothing.
                schemaDef.setStatusListener(new IStatusListener() {
                    public void creatingSchemaObj(int objType, String objName,
                            boolean firstTime) {
                        switch (objType) {
                        case 1:
                            if (firstTime) {
                                Object[] objs = new Object[1];
                                objs[0] = objName;
                                Util.logln(MessageFormat.format(
                                    prAccessor.getString("CREATING_DBOBJECT"), 
                                                objs));                            
                            }
                            break;
                        case 2:
                            if (firstTime) {
                                Object[] objs = new Object[1];
                                objs[0] = objName;
                                Util.logln(MessageFormat.format(
                                    prAccessor.getString("CREATING_TABLE"), 
                                                objs));
                            }
                            break;
                        case 3:
                            if (firstTime) {
                                Object[] objs = new Object[1];
                                objs[0] = objName;
                                Util.logln(MessageFormat.format(
                                        prAccessor.getString("CREATING_INDEX"), objs));
                            }
                            else {
                                Object[] objs = new Object[1];
                                objs[0] = objName;
                                Util.logln(MessageFormat.format(
                                prAccessor.getString("INDEX_NOT_REQUIRED"), objs));
                            }
                            break;
                        }
                    }

                    public void upgradingSchema(String message) { 
                        // not called in this case
                    }
                });
                // The schema and data dictionary are created first, and the version is set only
                // after both succeed.
                schemaDef.createAll();
                schemaDef.createDD();                
                Util.logln(prAccessor.getString("SETTING_DBVERSION"));
                m_trgDb.setDBVersion();            
            }    
        } catch (EBrokerNameTooLong ebntl){ 
            throw new EDbUpgradeException(ebntl.toString());
        } catch (EDatabaseException edbe) {
            throw new EDbUpgradeException(edbe.toString());
        }
        finally {
            // Each close swallows its own failure so that both closes are attempted and an
            // exception from the try block still propagates.
            try {
                m_srcDb.close(); // closes source db connection
            } catch (EDatabaseException edbe) {}
            try {
                m_trgDb.close(); // closed target db connection
            } catch (EDatabaseException edbe) {}
        }
    }        

    /**
     * Returns {product name, product version} from the connection's JDBC metadata; if
     * handleSQLException returns without throwing, the unset entries stay null.
     */
    private String[] getVendorDbInfo(JDBCDatabase db) throws EDatabaseException {
        String[] result = new String[2];
        try {
        DatabaseMetaData dbmd = 
            db.acquireInternalConnection().getMetaData();
            // Get the database product name
            result[0] = dbmd.getDatabaseProductName();
            // Get the database product version
            result[1] = dbmd.getDatabaseProductVersion();
        } catch (SQLException sqle) {
            db.handleSQLException(sqle);
        }
        return result;
    }


    /**
     * Returns the TableHelper for a source table. Default is null.
     */
    public TableHelper getSrcTableHelper(String tableName) {
        // Returns null for every table name.
        return null;
    }
    
    /**
     * Exits normally in every case without setting a process exit status, so the outcome is
     * visible only in the result file and on standard error.
     */
    public static void main(String[] args)  {
        
        HashMap argsMap = new HashMap();
        String message = null;
        String resultFile = null;
        // Set system property indicating that this is an upgrade
        Properties props = System.getProperties();
        // Marks the whole JVM as running an upgrade, for any code that reads this system property.
        props.setProperty("MQ_UPGRADE", "true");
        System.setProperties(props);
        
        try {
            // Variables for subsets of the input arguments
            String newDbIniArg = null;
            String dsXmlArg = null;
            String urlArg = null;
            String usernameArg = null;
            String passwordArg = null;
            String domainArg = null;
            String mNodeArg = null;
            String brokerArg = null;
            String newDbDirArg = null;
            String debugNameArg = null;
            String dumpOnlyArg = null;
            String dumpRowsArg = null;
            String dumpMaxCtArg = null;
            String backupDirArg = null;
            String installDirArg = null;
            String dbWorkingDirArg = null;
            
            int count = 0;
            // Flags match case-insensitively, and each one takes the next argument as its value.
            // Example: "-broker b1 -dumpOnly T" moves count from 0 to 2 to 4 and sets brokerArg=b1
            // and dumpOnlyArg=T. A repeated flag keeps its last value, and a flag given last makes
            // args[count+1] throw, which the catch below records.
            while (count < args.length) {
                if (args[count].equalsIgnoreCase("-newDbini")) {
                    newDbIniArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-dsXml")) {
                    dsXmlArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-file")) {
                    resultFile = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-url")) {
                    urlArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-username")) {
                    usernameArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-password")) {
                    passwordArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-domain")) {
                    domainArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-mNode")) {
                    mNodeArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-broker")) {
                    brokerArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-newDbDir")) {
                    newDbDirArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-DebugName")) {
                    debugNameArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-dumpOnly")) {
                	dumpOnlyArg = args[count+1];
                	count += 2;
                	continue;
                }
                if (args[count].equalsIgnoreCase("-dumpRows")) {
                	dumpRowsArg = args[count+1];
                	count += 2;
                	continue;
                }
                if (args[count].equalsIgnoreCase("-dumpMaxCt")) {
                	dumpMaxCtArg = args[count+1];
                	count += 2;
                	continue;
                }

                if (args[count].equalsIgnoreCase("-backupDir")) {
                    backupDirArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-installDir")) {
                    installDirArg = args[count+1];
                    count += 2;
                    continue;
                }
                if (args[count].equalsIgnoreCase("-dbWorkingDir")) {
                    dbWorkingDirArg = args[count+1];
                    count += 2;
                    continue;
                }

                // Any token that is not a known flag stops parsing and becomes the error written
                // to the result file.
                throw new Exception(
                        "Unrecognized argument " + args[count]);
            }

            // There must be at least an broker config name or new Db Ini argument
            if (brokerArg == null && newDbIniArg == null) {
                // Either -broker or -newDbini must be given; both are allowed.
                throw new Exception("brokerConfigName is missing");
            }
            
            // Place these into the map
            if (dsXmlArg != null)
                argsMap.put("UPGRADE_DSXML", dsXmlArg);
            // Only flags that were supplied become map keys; dumpOnlyArg is not stored in the map
            // and is handled after construction.
            if (urlArg != null)
                argsMap.put("UPGRADE_URL", urlArg);
            if (usernameArg != null)
                argsMap.put("UPGRADE_USERNAME", usernameArg);
            if (passwordArg != null)
                argsMap.put("UPGRADE_PW", passwordArg);
            if (domainArg != null)
                argsMap.put("UPGRADE_DOMAIN", domainArg);
            if (mNodeArg != null)
                argsMap.put("UPGRADE_MNODE", mNodeArg);
            if (brokerArg != null)
                argsMap.put("UPGRADE_BROKER_CONFIG_NAME", brokerArg);
            if (newDbDirArg != null)
                argsMap.put("UPGRADE_NEW_DBDIR", newDbDirArg);
            if (resultFile != null)
            {
                argsMap.put( "UPGRADE_RESULTFILE", resultFile );
            }
            if (debugNameArg != null)
        	argsMap.put("UPGRADE_DEBUGNAME", 
        		    debugNameArg);
            if (dumpRowsArg != null)
                argsMap.put("UPGRADE_DUMP_ROWS", 
                            dumpRowsArg);
            if (dumpMaxCtArg != null)
                argsMap.put("UPGRADE_DUMP_ROWS_MAXCT", 
                            dumpMaxCtArg);
            if (newDbIniArg != null)
                argsMap.put("UPGRADE_NEW_DBINI_FILE", 
                            newDbIniArg);
            if (backupDirArg != null)
                argsMap.put("UPGRADE_BACKUP_DIR", backupDirArg);
            if (installDirArg != null)
                argsMap.put("UPGRADE_INSTALL_DIR", installDirArg);
            if (dbWorkingDirArg != null) {
                argsMap.put("UPGRADE_DB_WORKING_DIR", dbWorkingDirArg);
            }
            DbUpgrade du = new DbUpgrade(argsMap);
            // Dump-only mode points the SRC_* settings at the target. For store type "External" it
            // copies the connection, credentials, driver and properties; otherwise it uses the
            // embedded prefix plus the store connect string and the embedded driver, and leaves
            // user and password as initContext set them.
            if (dumpOnlyArg != null) {
                // dump a table of the db ini file's db, the source of an upgrade in place, and upgrade nothing
                if (UpgradeContext.TRG_DB_DATABASE_STORE_TYPE.equalsIgnoreCase("External")) {
                    UpgradeContext.SRC_DB_CONNECT = UpgradeContext.TRG_DB_CONNECT;
                    UpgradeContext.SRC_DB_USER = UpgradeContext.TRG_DB_USER;
                    UpgradeContext.SRC_DB_PASSWORD = UpgradeContext.TRG_DB_PASSWORD;
                    UpgradeContext.SRC_JDBC_DRIVER = UpgradeContext.TRG_JDBC_DRIVER;
                    UpgradeContext.SRC_DB_PROPERTIES = UpgradeContext.TRG_DB_PROPERTIES;
                } else {
                    UpgradeContext.SRC_DB_CONNECT = DBFactory.EMBEDDED_PREFIX + UpgradeContext.TRG_DB_MQSTORE_DB_CONNECT;
                    UpgradeContext.SRC_JDBC_DRIVER = DBFactory.EMBEDDED_DRIVER;
                }
                du.dumpSQLTable(dumpOnlyArg);
            }
            else
                du.upgradeDb();
        }
        catch (Exception e) {
            // A non-null message marks failure for the result file; catching Exception covers
            // argument errors, context setup and upgrade failures, including runtime exceptions.
            message = e.toString();
            e.printStackTrace();
            System.err.println(e);
        }
        
        // write the upgrade result file
        try
        {
            // Without -file the result goes to DbUpgrade.txt in the current working directory,
            // recorded as a canonical path.
            if ( resultFile == null )
            {
                // if not passed in write to the current working directory.
                File defaultFile = new File( ".", "DbUpgrade.txt" );
                resultFile = defaultFile.getCanonicalPath();
            }
            // FileOutputStream truncates any existing file, so a successful run leaves an empty
            // result file.
            PrintStream ps = new PrintStream( new FileOutputStream(resultFile) );

            if ( message != null )
            {
                // If this was set then an exception or error was caught in the code above
                ps.print( "ERROR" );
                // There is no separator after "ERROR", so an upgrade failure is written like
                // "ERRORprogress.message.dbu.EDbUpgradeException: <message>".
                ps.print(  message );
            }
            ps.close();
        }
        catch (IOException ex)
        {
            // A failure to write the result file is reported only on standard error.
            System.err.println( ex.toString() );
        }
    } 
}
