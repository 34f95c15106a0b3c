/*
 * Turns an upgrade environment map plus a broker database properties file into static settings
 * that the rest of the upgrade reads. These settings are the directories, the broker name and
 * version, and the target store's connection data. initContext is the entry point and must run
 * first. It stores the map, loads the file into m_iniProperties through ConfigProperties, stages
 * raw values in ExtractedDbProps, then copies them into the TRG_ fields, resolving file and
 * database paths against the working, backup, install and new-database directories.
 * getTargetDBProps and the typed property getters give meaningful results only after that, and
 * since all state is static the whole JVM shares one context.
 */
package progress.message.dbu;

import com.sonicsw.mf.common.IDirectoryAdminService;
import com.sonicsw.mf.common.IDirectoryFileSystemService;
import com.sonicsw.mf.common.config.upgrade.DirectoryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import progress.message.broker.ConfigProperties;
import progress.message.util.DebugState;

/**
 * Upgrade Context
 *
 */
 public final class UpgradeContext {

    /**
     * Broker properties loaded from the file named by UPGRADE_NEW_DBINI; getProperty,
     * getIntProperty and getBooleanProperty read from it, so they depend on
     * getBrokerPropsFromDBPropsFile having run.
     */
    static Properties m_iniProperties;
    /**
     * Upgrade environment passed to initContext, keyed by the UPGRADE_ constants below; its values
     * are cast to String when read.
     */
    static HashMap m_env;

    /**
     * Set only by initDS, and only on its remote branch, so it stays null when a local directory
     * service XML is used.
     */
    static IDirectoryAdminService dsAdmin = null;
    static DirectoryService dsService = null;
    static IDirectoryFileSystemService dsFileSystem = null;

    public final static String TBL_BROKERDBVER = "BrokerDBVer";
    public final static String TBL_BROKERINFO= "BrokerInfo";
    public final static String TBL_BROKERMODE=  "BrokerMode";
    public final static String TBL_BROKERQOPCIPHER = "BrokerQoPCipher";

    public final static String TBL_LOGTIME= "LogTime";
    public final static String TBL_SELECTORS= "Selectors";
    public final static String TBL_SUBSCRIPTIONS= "Subscriptions";
    public final static String TBL_SYNCPOINT=  "SyncPoint";
    public final static String TBL_USERIDMAPPING= "UserIdMapping";

    //v6 tables
    public final static String TBL_BROKERSTATE=  "BrokerState";
    public final static String TBL_QMESSAGES=  "QMessages";
    public final static String TBL_QCOUNTERS=  "QCounters";
    public final static String TBL_COUNTERS=  "Counters";
    public final static String TBL_UNDELMSGS=  "UndelMsgs";

    //v7 tables
    public final static String TBL_MESSAGES=  "Messages";
    public final static String TBL_ROUTEINFO =  "RouteInfo";
    public final static String TBL_RBREGISTRY =  "RBRegistry";
    public final static String TBL_DD = "TxnIndices";

    // Keys of the upgrade environment HashMap
    public static final String UPGRADE_NEW_DBINI = "UPGRADE_NEW_DBINI_FILE";
    public static final String UPGRADE_DUMP_ROWS = "UPGRADE_DUMP_ROWS";
    public static final String UPGRADE_DUMP_ROWS_MAXCT= "UPGRADE_DUMP_ROWS_MAXCT";
    public static final String UPGRADE_DEBUGNAME = "UPGRADE_DEBUGNAME";
    public static final String UPGRADE_DSXML = "UPGRADE_DSXML";
    public static final String UPGRADE_NEW_DBDIR = "UPGRADE_NEW_DBDIR";
    public static final String UPGRADE_BACKUP_DIR ="UPGRADE_BACKUP_DIR";
    public static final String UPGRADE_INSTALL_DIR = "UPGRADE_INSTALL_DIR";
    public static final String UPGRADE_DB_WORKING_DIR = "UPGRADE_DB_WORKING_DIR";
    public static final String UPGRADE_BROKER_CONFIG_NAME = "UPGRADE_BROKER_CONFIG_NAME";

    public static final String UPGRADE_DOMAIN = "UPGRADE_DOMAIN";
    public static final String UPGRADE_URL = "UPGRADE_URL";
    public static final String UPGRADE_USERNAME = "UPGRADE_USERNAME";
    public static final String UPGRADE_PW = "UPGRADE_PW";
    public static final String UPGRADE_MNODE  = "UPGRADE_MNODE";
    public static final String UPGRADE_RESULTFILE  = "UPGRADE_RESULTFILE";

    /**
     * Of this block, the code here assigns only BROKER_NAME and the TRG_ store fields; the SRC_,
     * DD_ and FULL_CONFIG_NAME fields are not assigned in this class.
     */
    public static String FULL_CONFIG_NAME;
    public static String BROKER_NAME;
    public static String   SRC_JDBC_DRIVER;
    public static String   SRC_DB_CONNECT;
    public static String   SRC_DB_USER ="";
    public static String   SRC_DB_PASSWORD="";
    public static String   SRC_DB_PROPERTIES;

    public static String   TRG_JDBC_DRIVER;
    public static String   TRG_DB_CONNECT;
    public static String   TRG_DB_USER ="";
    public static String   TRG_DB_PASSWORD="";
    public static String   TRG_DB_PROPERTIES;

    /**
     * Used instead of TRG_DB_CONNECT when the store type is not External; holds the canonical path
     * of the embedded database found by resolveV7PSEDbName.
     */
    public static String  TRG_DB_MQSTORE_DB_CONNECT;
    /**
     * Not null after initContext, because a missing DATABASE_STORE_TYPE becomes Embedded; compared
     * case-insensitively with External.
     */
    public static String  TRG_DB_DATABASE_STORE_TYPE;

    public static boolean DD_ENABLED;
    public static String   DD_TABLE_NAME;
    public static boolean DD_TABLE_IN_BASICDB;
    /**
     * Same string as TBL_DD.
     */
    public static String DD_DEFAULT_TABLE_NAME="TxnIndices";

    public static String TRG_DD_JDBC_DRIVER;
    public static String TRG_DD_DB_CONNECT;
    public static String TRG_DD_DB_USER="";
    public static String TRG_DD_DB_PASSWORD="";
    public static String TRG_DD_DB_PROPERTIES;

    public static String SRC_DD_JDBC_DRIVER;
    public static String SRC_DD_DB_CONNECT;
    public static String SRC_DD_DB_USER="";
    public static String SRC_DD_DB_PASSWORD="";
    public static String SRC_DD_DB_PROPERTIES;
    


    public static int DBUPGRADE_COMMIT_SIZE = 2000; //used for batch size
    public static int DBUPGRADE_COMMIT_BYTES =10000000;

    /**
     * Set from the environment by initContext; DUMP_ROWS stays false and DUMP_ROWS_MAXCT zero when
     * their keys are absent.
     */
    public static boolean DUMP_ROWS;
    public static int DUMP_ROWS_MAXCT;

    public static boolean     SEEMS_V6_OR_V7;
    public static String  BROKER_DS_VERSION;


    /**
     * Appended by resolveConfigName to a configuration name that does not already end with it.
     */
    static final String BROKER_CONFIG60_SUFFIX="/_Default";

    static String cloudscape50Prefix="jdbc:db2j:";
    static String cloudscape50Driver="com.ibm.db2j.jdbc.DB2jDriver";
    static String progressDriver="com.progress.sql.jdbc.JdbcProgressDriver";

    /**
     * Canonical directory paths set by initContextFromDBPropsFile; all but DIR_DB_WORKING_DIR stay
     * null when their environment key is missing.
     */
    static String DIR_INSTALL_DIR;
    static String DIR_DB_WORKING_DIR;
    static String DIR_BACKUP_DIR ;
    static String DIR_NEW_DBDIR;

    //Init context from environment
    static void initContext(HashMap env) throws EDbUpgradeException {
        // The map is logged before anything is checked, so the input is visible even when the
        // upgrade fails right after.
        m_env = env;
        dumpEnv(m_env);

        // The properties file is mandatory because every directory and target-store setting is
        // derived from it.
        String s = (String) m_env.get(UPGRADE_NEW_DBINI);
        if (s != null) {
            initContextFromDBPropsFile();
        } else {
            throw new EDbUpgradeException("No broker database properties file available for upgrade");
        }


        s = (String) m_env.get(UPGRADE_DUMP_ROWS);
        // Boolean.valueOf yields true only for "true" in any letter case, so any other text turns
        // dump mode off.
        if (s != null)
        	DUMP_ROWS = Boolean.valueOf(s.trim()).booleanValue();

        s = (String) m_env.get(UPGRADE_DUMP_ROWS_MAXCT);
        // Unlike UPGRADE_DUMP_ROWS, this value is not trimmed before parsing.
        if (s != null)
            DUMP_ROWS_MAXCT = Integer.parseInt(s);


        s = (String) m_env.get(UPGRADE_DEBUGNAME);
        if (s != null)
            DebugState.parse(s);

        // Logs the target settings last, once every field has its final value.
        dumpContext();
     }


    /**
     * Builds the property set for the target broker database and requires initContext to have run,
     * since TRG_DB_DATABASE_STORE_TYPE is dereferenced. Any type other than External, such as
     * "embedded" or "Foo", yields an Embedded store carrying only MQSTORE_DB_CONNECT. External
     * yields DB_CONNECT, JDBC_DRIVER, DB_PROPERTIES, and the user and password when they are not
     * null.
     */
    static Properties getTargetDBProps() {
        Properties props = new Properties();

        props.put("BROKER_NAME", BROKER_NAME);


        if (!TRG_DB_DATABASE_STORE_TYPE.equalsIgnoreCase("External")) {
            props.put("DATABASE_STORE_TYPE", "Embedded");
            props.put("MQSTORE_DB_CONNECT", TRG_DB_MQSTORE_DB_CONNECT);
        } else {
            props.put("DATABASE_STORE_TYPE", "External");

            props.put("DB_CONNECT", TRG_DB_CONNECT);
            if (TRG_DB_USER != null)
                props.put("DB_USER", TRG_DB_USER);
            if (TRG_DB_PASSWORD != null)
                props.put("DB_PASSWORD", TRG_DB_PASSWORD);
            props.put("JDBC_DRIVER", TRG_JDBC_DRIVER);
            props.put("DB_PROPERTIES", TRG_DB_PROPERTIES);
        }

        return props;
    }

    /**
     * Resolves the directories, reads the properties file, then derives the target fields, in that
     * order because resolveCfgFileName and resolveV7PSEDbName look up files through the
     * directories. An EDbUpgradeException passes through unchanged; any other exception is printed
     * and rewrapped, so callers see only EDbUpgradeException.
     */
    private static void initContextFromDBPropsFile() throws EDbUpgradeException {
        try {
            DIR_BACKUP_DIR = getCanonicalName((String) m_env.get(UPGRADE_BACKUP_DIR));
            DIR_INSTALL_DIR = getCanonicalName((String) m_env.get(UPGRADE_INSTALL_DIR));


            DIR_DB_WORKING_DIR = getCanonicalName((String) m_env.get(UPGRADE_DB_WORKING_DIR));

            // The working directory falls back to the JVM's current directory, so relative names
            // always have a base to resolve against.
            if (DIR_DB_WORKING_DIR == null)
                DIR_DB_WORKING_DIR = getCanonicalName(System.getProperty("user.dir"));


            // Optional; when present, resolveV7PSEDbName uses it in place of MQSTORE_DB_CONNECT.
            DIR_NEW_DBDIR = (String) m_env.get(UPGRADE_NEW_DBDIR);
            if (DIR_NEW_DBDIR != null)
                DIR_NEW_DBDIR = getCanonicalName(DIR_NEW_DBDIR );


            Util.logln("Directories: ");
            Util.logln("DIR_BACKUP_DIR= "+DIR_BACKUP_DIR);
            Util.logln("DIR_INSTALL_DIR= "+DIR_INSTALL_DIR);
            Util.logln("DIR_NEW_DBDIR= "+DIR_NEW_DBDIR);
            Util.logln("DIR_DB_WORKING_DIR= "+ DIR_DB_WORKING_DIR);
            Util.logln("CurrentWorkingDirectory= "+ System.getProperty("user.dir"));

            //Reads the broker's db props file
            getBrokerPropsFromDBPropsFile();


            // Staged values are copied out here; the store-type and connection values stay local
            // until the store type decides which TRG_ fields they feed.
            BROKER_DS_VERSION = ExtractedDbProps.BROKER_DS_VERSION;
            BROKER_NAME = ExtractedDbProps.BROKER_NAME;
            String psDbstoreType = ExtractedDbProps.DATABASE_STORE_TYPE;

            String psDbconnect = ExtractedDbProps.DB_CONNECT;
            String psDbuser = ExtractedDbProps.DB_USER;
            String psDbpassword = ExtractedDbProps.DB_PASSWORD;
            String psDbdriver = ExtractedDbProps.JDBC_DRIVER;

            String psDbProperties = ExtractedDbProps.DB_PROPERTIES;
            String psDbMQStoreDbConnect =  ExtractedDbProps.MQSTORE_DB_CONNECT;

            if (psDbstoreType == null) {
                psDbstoreType = "Embedded";
                Util.logln("DATABASE_STORE_TYPE is null; assuming 'Embedded'");
            } else {
                Util.logln("DATABASE_STORE_TYPE == " + psDbstoreType + " so it's not setting to Embedded");
            }
            TRG_DB_DATABASE_STORE_TYPE = psDbstoreType;
            Util.logln("Set TRG_DB_DATABASE_STORE_TYPE to " + psDbstoreType);

            // Only the chosen branch sets its fields: External leaves TRG_DB_MQSTORE_DB_CONNECT
            // untouched, and the embedded branch leaves the JDBC fields untouched.
            if (psDbstoreType.equalsIgnoreCase("External")) {
                TRG_DB_CONNECT = psDbconnect;
                TRG_DB_USER = psDbuser;
                TRG_DB_PASSWORD = psDbpassword;
                TRG_JDBC_DRIVER = psDbdriver;
                TRG_DB_PROPERTIES = resolveCfgFileName(psDbProperties);
                Util.logln("Resolved Db Properties= " + TRG_DB_PROPERTIES);
            } else {
                TRG_DB_MQSTORE_DB_CONNECT = resolveV7PSEDbName(psDbMQStoreDbConnect);
                Util.logln("Resolved PSE Db Location= " + TRG_DB_MQSTORE_DB_CONNECT);
            }

            return;
        } catch (Exception e) {
            if (e instanceof EDbUpgradeException)
                throw (EDbUpgradeException) e;
            else {
                e.printStackTrace();
                throw new EDbUpgradeException(e.toString());
            }
        }
    }

    /**
     * Example: "Broker1" becomes "Broker1/_Default", while "Broker1/_Default" is returned
     * unchanged.
     */
    private static String resolveConfigName(String s) {
        String result = s;
        if (!result.endsWith(BROKER_CONFIG60_SUFFIX)) {
            result = result + BROKER_CONFIG60_SUFFIX;
        }
        return result;
    }

    /**
     * Finds the configuration file named by DB_PROPERTIES, resolving a relative name against
     * DIR_DB_WORKING_DIR. If that file is missing, it retries the path with an install-directory
     * prefix swapped for the backup directory, or a backup-directory prefix swapped for the
     * install directory. Example: with install "/opt/inst" and backup "/bak", a missing
     * "/opt/inst/cfg/db.ini" is retried as "/bak/cfg/db.ini".
     */
    private static String resolveCfgFileName(String cfgFile) throws EDbUpgradeException {
        //construct file using path name,
        //if path does not exist, use env var-computed path-name; if that is not resolvable, throw exception

        File f = new File(cfgFile);
        if (!f.isAbsolute()) {
            f = new File(DIR_DB_WORKING_DIR, cfgFile);
            Util.logln("DIR_DB_WORKING_DIR= "+ DIR_DB_WORKING_DIR);
            Util.logln("resolveCfgFileName: cfgFile "+ cfgFile + " f.getPath(using DB_WORKING_DIR)= "+ f.getPath());
        }

        // Canonicalized before the prefix checks because the install and backup directories are
        // canonical too, so "..", links or separator style do not prevent a match.
        String fullName = getCanonicalName(f.getPath());
        Util.logln("resolveCfgFileName: cfgFile "+ cfgFile + " fullName "+ fullName);

        // Existence is tested on the uncanonicalized File, but the canonical name is what gets
        // returned.
        if (f.exists())
            return fullName;


        // startsWith is only a prefix test; buildTranslatedFileName also requires a separator
        // right after the prefix and returns null otherwise.
        if (DIR_INSTALL_DIR != null && fullName.startsWith(DIR_INSTALL_DIR)) {
            String translatedName = buildTranslatedFileName(fullName, DIR_INSTALL_DIR,DIR_BACKUP_DIR);
            if (translatedName != null) {
                File f2 = new File(translatedName);
                Util.logln("resolveCfgFileName: fullname= "+ fullName + " not found; checking translatedname(to backupDir)= "+
                           translatedName);
                if (f2.exists()) {
                    return translatedName;
                }
            }
        }


        if (DIR_BACKUP_DIR != null && fullName.startsWith(DIR_BACKUP_DIR)) {
            String translatedName = buildTranslatedFileName(fullName, DIR_BACKUP_DIR, DIR_INSTALL_DIR);
            if (translatedName != null) {
                File f2 = new File(translatedName);
                Util.logln("resolveCfgFileName: fullname= "+ fullName + " bit found; checking translatedname(to Install Dir)= "+
                           translatedName);
                if (f2.exists()) {
                    return translatedName;
                }
            }
        }


        // Reached when neither the direct path nor any applicable translation exists.
        throw new EDbUpgradeException("Cannot find db cfg file "+cfgFile);
    }




    /**
     * Locates the embedded database; a non-null DIR_NEW_DBDIR overrides psedb entirely and must
     * exist. Otherwise an absolute psedb must exist as given, and a relative one is tried under
     * DIR_DB_WORKING_DIR, then under DIR_BACKUP_DIR. For example, "db" with working "/w" and
     * backup "/b" checks "/w/db", then "/b/db". A hit returns a canonical path, and a miss throws
     * EDbUpgradeException.
     */
    private static String resolveV7PSEDbName(String psedb) throws EDbUpgradeException {
        File f = null;


        //if user has supplied an upgrade_new_dbdir, use that (tho also verify existence)
        //else, resolve the relative file name against the working and backup directories
        if (DIR_NEW_DBDIR != null) {
            String dir = DIR_NEW_DBDIR;
            f = new File(dir);
            if (!f.exists()) {
                throw new EDbUpgradeException("Database does not exist " + dir);
            } else
                return getCanonicalName(dir);
        }

        f = new File(psedb);
        if (f.isAbsolute()) {
            if (f.exists()) {
                return getCanonicalName(f.getPath());
            } else {
                throw new EDbUpgradeException("Database does not exist " + psedb);
            }
        }


        f = new File(DIR_DB_WORKING_DIR, psedb);
        Util.logln("ResolveV7PSEDbName: psedb "+ psedb + " f.getPath(using DB_WORKING_DIR)= "+ f.getPath());
        if (f.exists())
            return getCanonicalName(f.getPath());


        // With DIR_BACKUP_DIR null, java.io.File ignores the null parent and checks psedb relative
        // to the JVM's current directory.
        f = new File(DIR_BACKUP_DIR, psedb);
        Util.logln("ResolveV7PSEDbName: psedb "+ psedb + " f.getPath(using DB_BACKUP_DIR)= "+ f.getPath());
        if (f.exists())
            return getCanonicalName(f.getPath());


        //it's not an error if it's not supplied, it's just an error if it cannnot be resolved
        throw new EDbUpgradeException("Database not found in WORKING_DIR or BACKUP_DIR " + psedb);
    }


    //Util
    public static final boolean getBooleanProperty(String key, boolean defaultValue) {
        // A stored Boolean is used directly; anything else is cast to String, trimmed and parsed,
        // so only "true" in any letter case gives true.
        Object value = m_iniProperties.get(key);
        if (value == null)
            return defaultValue;

        return (value instanceof Boolean) ? ((Boolean) value).booleanValue() : Boolean.valueOf(((String) value).trim()).booleanValue();
    }

    /**
     * Accepts a stored Integer or any value whose trimmed text parses as an int, e.g. " 500 "
     * gives 500, while "5k" throws EDbUpgradeException with the key and raw value formatted into
     * the INVALID_NUMERIC_PROPERTY message.
     */
    public static final int getIntProperty(String key, int defaultValue) throws EDbUpgradeException {
        Object value = m_iniProperties.get(key);
        if (value == null)
            return defaultValue;
        if (value instanceof Integer)
            return ((Integer) value).intValue();

        try {
            return Integer.parseInt((String.valueOf(value)).trim());
        } catch (NumberFormatException e) {
            String msg = prAccessor.getString("INVALID_NUMERIC_PROPERTY");
            Object[] args = new Object[] {key, value.toString()};
            throw new EDbUpgradeException(MessageFormat.format(msg, args));

        }
    }

    /**
     * The literal text "null" counts as absent, so DB_USER=null yields null rather than the word;
     * other values are trimmed.
     */
    public static final String getProperty(String key) {
        String s = m_iniProperties.getProperty(key);
        if (s == null)
            return null;
        else if (s.equals("null"))
            return null;
        else
            return s.trim();

    }

    /**
     * Same rules as getProperty(String), returning defaultValue wherever that method returns null.
     */
    public static final String getProperty(String key, String defaultValue) {
        String s = m_iniProperties.getProperty(key);
        if (s == null)
            return defaultValue;
        else if (s.equals("null"))
            return defaultValue;
        else
            return s.trim();
    }


    /**
     * Loads a separate properties file and returns its DB_NAME entry, or null when absent; a
     * missing or unreadable file becomes EDbUpgradeException carrying the file name and cause.
     */
    private static String getDBType(String fileName) throws EDbUpgradeException {
        Properties props = new Properties();
        try {
            props.load(new FileInputStream(fileName));
        } catch (FileNotFoundException fne) {
            String msg = prAccessor.getString("CANT_LOAD_DBPROPS");
            Object[] args = new Object[] {fileName, fne.toString()};
            throw new EDbUpgradeException(MessageFormat.format(msg, args));
        } catch (IOException ie) {
            String msg = prAccessor.getString("CANT_LOAD_DBPROPS");
            Object[] args = new Object[] {fileName, ie.toString()};
            throw new EDbUpgradeException(MessageFormat.format(msg, args));
        }
        return props.getProperty("DB_NAME");
    }



    /**
     * Logs every environment entry with the UPGRADE_PW value masked; the parameter shadows the
     * field of the same name.
     */
    private static void dumpEnv(HashMap m_env) {
        Set set = m_env.keySet();
        Iterator it = set.iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            String value =(String)m_env.get(key);
            // never write the password to the log
            if (UPGRADE_PW.equals(key) && value != null)
                value = "********";
            Util.logln(key + "= " + value);
        }

    }

    /**
     * The password is logged only as a mask, or as null when unset.
     */
    private static void dumpContext() {
        Util.logln("BROKER_NAME= " + BROKER_NAME);
        Util.logln("BROKER_DS_VERSION= " + BROKER_DS_VERSION);
        Util.logln("TRG_JDBC_DRIVER= " + TRG_JDBC_DRIVER);
        Util.logln("TRG_DB_CONNECT= " + TRG_DB_CONNECT);
        Util.logln("TRG_DB_USER= " + TRG_DB_USER);
        Util.logln("TRG_DB_PASSWORD= " + (TRG_DB_PASSWORD == null ? null : "********"));
        Util.logln("TRG_DB_PROPERTIES= " + TRG_DB_PROPERTIES);
        Util.logln("TRG_DB_MQSTORE_DB_CONNECT= " + TRG_DB_MQSTORE_DB_CONNECT);
        Util.logln("TRG_DB_DATABASE_STORE_TYPE= " + TRG_DB_DATABASE_STORE_TYPE);
    }


    // Directory service
    private static IDirectoryFileSystemService initDS() throws EDbUpgradeException {

        // Connects to the directory service described by the environment. A non-null UPGRADE_DSXML
        // selects a local service built from that value. Otherwise a remote service is built from
        // URL, user, password, domain and UPGRADE_MNODE, and only that branch sets dsAdmin.
        // Results are also kept in the static fields, and any failure becomes EDbUpgradeException.
        try {
            String url = (String) m_env.get(UPGRADE_URL);
            String userName = (String) m_env.get(UPGRADE_USERNAME);
            String pw = (String) m_env.get(UPGRADE_PW);
            String domain = (String) m_env.get(UPGRADE_DOMAIN);
            String dsxml = (String) m_env.get(UPGRADE_DSXML);
            String mnode = (String) m_env.get(UPGRADE_MNODE);


            if (dsxml != null) {
                Util.logln("Initializing local directory service; dsxml= " + dsxml);
                dsService = new DirectoryService( dsxml);
                dsFileSystem = dsService.getFileSystemService();
            } else {
                Util.logln("Initializing remote directory service; domain= " + domain);
                dsService = new DirectoryService( url, userName, pw, domain, mnode);
                dsAdmin = dsService.getAdminService();
                dsFileSystem = dsService.getFileSystemService();

            }


        } catch (Exception e) {
            throw new EDbUpgradeException(e.toString());
        }


        return dsFileSystem;
    }


    /**
     * Null passes through as null, so optional directories can be canonicalized without a check;
     * an IOException from getCanonicalPath becomes EDbUpgradeException.
     */
    private static String getCanonicalName(String s) throws EDbUpgradeException {
        if (s==null)
            return null;

        File f = null;
        String name = "";
        f = new File(s);
        try {
            name = f.getCanonicalPath();
        } catch (IOException e) {
            throw new EDbUpgradeException(e.toString());
        }
        return name;
    }




    //Given a canonicalname, dir1, and dir2,
    //  if c_name starts with dir1, return string composed of c_name with dir1 translated to dir2
    //   (eg, using backup directory if install directory)
    //  else return null
    private static String buildTranslatedFileName(String name, String dir1, String dir2) throws EDbUpgradeException {
        // Example: name "/opt/inst/cfg/db.ini" with dir1 "/opt/inst" and dir2 "/bak" leaves
        // "/cfg/db.ini" after the prefix, which starts with a separator, so "/bak/cfg/db.ini" is
        // returned. With dir1 "/opt/in" the rest is "st/cfg/db.ini", so null is returned, which
        // stops a partial directory name from matching.
        Util.logln("buildTranslatedFilename: " + "\n\tname= " + name + "\n\tdir1= " + dir1 + " \n\tdir2 " + dir2 + "");
        //canonicalize the filename
        String c = getCanonicalName(name);

        if (!c.startsWith(dir1)) {
            Util.logln("\tnot translatable; returning null");

            return null;
        }
        int index = dir1.length();

        String end = c.substring(index);
        if (!end.startsWith(File.separator)) { //doesn't start w/ separator, so not a simple translation
            Util.logln("\tnot translatable; returning null");

            return null;
        }

        String retVal = dir2 + c.substring(index, c.length());
        Util.logln("\treturning " + retVal);

        return retVal;
    }

    //Loads the broker database properties from the db ini file
    private static void getBrokerPropsFromDBPropsFile()  throws EDbUpgradeException {

        // initContext has already rejected a null path. Loading goes through ConfigProperties with
        // any failure rewrapped, and each value then passes through getProperty, so padding is
        // trimmed and "null" becomes null.
        String fileName = (String) m_env.get(UPGRADE_NEW_DBINI);

        ConfigProperties config = new ConfigProperties();
        config.set(fileName);


        try {
            m_iniProperties = config.getPropertyObject();
        } catch (Exception e) {
            throw new EDbUpgradeException(e.toString());
        }


        ExtractedDbProps.BROKER_DS_VERSION = getProperty("BROKER_DS_VERSION");
        ExtractedDbProps.BROKER_NAME =  getProperty("BROKER_NAME");
        Util.logln("Retrieving Db property: Broker Name " + ExtractedDbProps.BROKER_NAME + " version= " + ExtractedDbProps.BROKER_DS_VERSION);

        ExtractedDbProps.DATABASE_STORE_TYPE = getProperty("DATABASE_STORE_TYPE");
        Util.logln("Retrieving Db property: Database store type= " + ExtractedDbProps.DATABASE_STORE_TYPE);

        ExtractedDbProps.DB_CONNECT = getProperty("DB_CONNECT");
        Util.logln("Retrieving Db property: dbConnect= " + ExtractedDbProps.DB_CONNECT);

        ExtractedDbProps.DB_USER = getProperty("DB_USER");
        Util.logln("Retrieving Db property: db user= " + ExtractedDbProps.DB_USER);


        // Unlike its neighbours, this value is not logged.
        ExtractedDbProps.DB_PASSWORD = getProperty("DB_PASSWORD");

        ExtractedDbProps.JDBC_DRIVER = getProperty("JDBC_DRIVER");
        Util.logln("Retrieving Db property: jdbc driver= " + ExtractedDbProps.JDBC_DRIVER);

        ExtractedDbProps.DB_PROPERTIES = getProperty("DB_PROPERTIES");
        Util.logln("Retrieving Db property: Db properties= " + ExtractedDbProps.DB_PROPERTIES);

        ExtractedDbProps.MQSTORE_DB_CONNECT = getProperty("MQSTORE_DB_CONNECT");
        Util.logln("Retrieving Db property: MQStore db connect= " + ExtractedDbProps.MQSTORE_DB_CONNECT);


    }


    /**
     * Staging area for raw values read from the properties file; initContextFromDBPropsFile copies
     * them out before resolving paths, and each load overwrites them.
     */
    static class ExtractedDbProps {
        static String BROKER_DS_VERSION;
        static String BROKER_NAME;

        static String DATABASE_STORE_TYPE;

        static String DB_CONNECT;
        static String DB_USER;
        static String DB_PASSWORD;
        static String JDBC_DRIVER;
        static String DB_PROPERTIES;

        static String MQSTORE_DB_CONNECT;
    }


} // end of UpgradeContext
