/*
 * Runs DbUpgrade end to end on Derby stores built from plain SQL at schema version 6, and checks
 * the stores it leaves, its captured standard output and the result file it writes. Each run goes
 * through upgrade, which puts a -file argument first so that result can read the file back: an
 * empty file means success, and a file starting with ERROR carries the failure message. Settings
 * in UpgradeContext are static and outlive a run, so some tests read them straight after building
 * a DbUpgrade, and DUMP_ROWS is reset after each test.
 */
package progress.message.dbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.db.DBFactory;

public class DbUpgradeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A broker store at db version 6 with two counter rows; an upgrade is expected to raise the
     * version to 7, matching BROKER_DS_VERSION=7.0 in every ini, and keep the counter values.
     */
    static final String[] V6_STORE = {
        "create table BrokerDBVer (DbVersion INTEGER, BrokerName VARCHAR(128))",
        "insert into BrokerDBVer values (6, 'Broker1')",
        "create table Counters (CounterName VARCHAR(128), CounterValue INTEGER)",
        "insert into Counters values ('msgs', 42), ('acks', 7)",
        "create table BrokerState (StateName VARCHAR(128), StateValue INTEGER)",
        "create table UndelMsgs (MsgId INTEGER, Reason VARCHAR(256), UndelTime TIMESTAMP)",
    };

    /**
     * DUMP_ROWS is static, so a run given -dumpRows true would otherwise leave row dumping on for
     * the tests that follow.
     */
    @After
    public void dumpNoRows() {
        UpgradeContext.DUMP_ROWS = false;
    }

    File file(String name, String... lines) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), String.join("\n", lines).getBytes());
        return f;
    }

    File ini(String name, String... lines) throws Exception {
        // Every ini names Broker1, matching the BrokerName row of V6_STORE, and targets version
        // 7.0; the given lines follow, one setting per line.
        return file(name, "BROKER_NAME=Broker1\nBROKER_DS_VERSION=7.0\n" + String.join("\n", lines));
    }

    String upgrade(String... args) throws Exception {
        // Two extra slots hold -file and the result path ahead of the caller's arguments, which is
        // why the copy starts at index 2.
        final String[] all = new String[args.length + 2];
        all[0] = "-file";
        all[1] = new File(tmp.getRoot(), "result.txt").getPath();
        System.arraycopy(args, 0, all, 2, args.length);
        return Stores.log(() -> DbUpgrade.main(all));
    }

    String result() throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "result.txt").toPath()));
    }

    @Test
    public void upgradesEmbeddedStoreInPlaceAndDumpsItsTables() throws Exception {
        File store = new File(tmp.getRoot(), "store");
        Stores.derby(store, V6_STORE).close();
        File ini = ini("broker.ini", "DATABASE_STORE_TYPE=Embedded", "MQSTORE_DB_CONNECT=store");
        // With -dumpMaxCt 1, only one of the two Counters rows is dumped, which the rowsDumped= 1
        // check below relies on.
        String[] args = {"-newDbini", ini.getPath(), "-dbWorkingDir", tmp.getRoot().getPath(),
                         "-dumpRows", "true", "-dumpMaxCt", "1", "-DebugName", "DbUpgrade"};

        // A -dumpOnly run prints the named table and leaves the store alone, so the version read
        // back afterwards is still 6.
        String log = upgrade("-newDbini", ini.getPath(), "-dbWorkingDir", tmp.getRoot().getPath(), "-dumpOnly", "Counters");
        assertEquals("", result());
        assertTrue(log, log.contains("COUNTERVALUE:  (java.sql.Types.INTEGER) 42"));
        Connection conn = Stores.derby(store);
        assertEquals(6, Stores.query(conn, "select DbVersion from BrokerDBVer"));
        conn.close();

        log = upgrade(args);
        assertEquals("", result());
        assertTrue(log, log.trim().endsWith("Completed database upgrade."));
        assertTrue(log, log.contains("Table: Counters rowsDumped= 1"));
        conn = Stores.derby(store);
        assertEquals(7, Stores.query(conn, "select DbVersion from BrokerDBVer"));
        // Each of these tables is expected to exist after the upgrade and to be empty.
        for (String table : new String[] {"Messages", "RouteInfo", "RBRegistry", "TxnIndices"})
            assertEquals(0, Stores.query(conn, "select count(*) from " + table));
        assertEquals(42, Stores.query(conn, "select CounterValue from Counters where CounterName = 'msgs'"));
        conn.close();

        // the store type's letter case does not matter
        args[1] = ini("lower.ini", "DATABASE_STORE_TYPE=embedded", "MQSTORE_DB_CONNECT=store").getPath();
        // args[1] is the value after -newDbini, so this reruns with the lowercase ini; the store
        // is already at 7, so no upgrade is needed.
        log = upgrade(args);
        assertEquals("", result());
        assertTrue(log, log.contains("Upgrade not necessary; db schema version is correct"));
    }

    @Test
    public void upgradesExternalStoreThroughItsJdbcDriver() throws Exception {
        File store = new File(tmp.getRoot(), "external");
        // The same kind of store is reached as an External one through a JDBC URL and the embedded
        // driver; derby.cfg sits in the folder passed as -dbWorkingDir.
        Stores.derby(store, V6_STORE).close();
        file("derby.cfg", "DB_NAME=Derby");
        File ini = ini("broker.ini", "DATABASE_STORE_TYPE=External", "DB_CONNECT=jdbc:derby:" + store,
                       "DB_USER=app", "DB_PASSWORD=secret", "JDBC_DRIVER=" + DBFactory.EMBEDDED_DRIVER, "DB_PROPERTIES=derby.cfg");

        String log = upgrade("-newDbini", ini.getPath(), "-dbWorkingDir", tmp.getRoot().getPath());
        assertEquals("", result());
        // The password value must not appear anywhere in the log.
        assertFalse(log, log.contains("secret"));
        Connection conn = Stores.derby(store);
        assertEquals(7, Stores.query(conn, "select DbVersion from BrokerDBVer"));
        conn.close();

        // without DB_USER and DB_PASSWORD the driver's defaults are taken
        ini = ini("nouser.ini", "DATABASE_STORE_TYPE=External", "DB_CONNECT=jdbc:derby:" + store,
                  "JDBC_DRIVER=" + DBFactory.EMBEDDED_DRIVER, "DB_PROPERTIES=derby.cfg");
        log = upgrade("-newDbini", ini.getPath(), "-dbWorkingDir", tmp.getRoot().getPath());
        assertEquals("", result());
        assertTrue(log, log.contains("Upgrade not necessary; db schema version is correct"));
    }

    @Test
    public void errorsEndInResultFileThatStartsWithError() throws Exception {
        new File(tmp.getRoot(), "empty").mkdir();
        // empty is a folder without a database and nowhere does not exist at all, so they are
        // expected to give different messages; v8 is a store at version 8, past the ini's 7.0.
        Stores.derby(new File(tmp.getRoot(), "v8"),
                     "create table BrokerDBVer (DbVersion INTEGER, BrokerName VARCHAR(128))",
                     "insert into BrokerDBVer values (8, 'Broker1')").close();
        String dir = tmp.getRoot().getPath();
        // Each case holds the expected message first and the arguments after it; the last case
        // passes no arguments at all.
        String[][] cases = {
            {"Can't upgrade; Db not found", "-newDbini", ini("a.ini", "MQSTORE_DB_CONNECT=empty").getPath(), "-dbWorkingDir", dir},
            {"Database not found in WORKING_DIR or BACKUP_DIR nowhere", "-newDbini", ini("b.ini", "MQSTORE_DB_CONNECT=nowhere").getPath(), "-dbWorkingDir", dir},
            {"Db version 8 is newer", "-newDbini", ini("c.ini", "MQSTORE_DB_CONNECT=v8").getPath(), "-dbWorkingDir", dir},
            {"Cannot find db cfg file missing.cfg", "-newDbini", ini("d.ini", "DATABASE_STORE_TYPE=External", "DB_PROPERTIES=missing.cfg").getPath(), "-dbWorkingDir", dir},
            {"Unrecognized argument -bogus", "-bogus", "x"},
            {"No broker database properties file available for upgrade", "-broker", "Broker1"},
            {"brokerConfigName is missing"},
        };
        for (String[] c : cases) {
            String[] args = new String[c.length - 1];
            System.arraycopy(c, 1, args, 0, args.length);
            upgrade(args);
            assertTrue(result(), result().startsWith("ERROR") && result().contains(c[0]));
        }
    }

    @Test
    public void findsStoreUnderBackupDirAndCfgTranslatedFromInstallDir() throws Exception {
        // The store and the cfg file exist only under the backup folder; neither the work folder
        // nor the never-created install folder holds them.
        File backup = tmp.newFolder("backup");
        new File(backup, "store").mkdir();
        new File(backup, "conf").mkdir();
        file("backup/conf/db.cfg", "DB_NAME=Derby");
        HashMap args = new HashMap();
        args.put(UpgradeContext.UPGRADE_BACKUP_DIR, backup.getPath());
        args.put(UpgradeContext.UPGRADE_INSTALL_DIR, new File(tmp.getRoot(), "install").getPath());
        args.put(UpgradeContext.UPGRADE_DB_WORKING_DIR, tmp.newFolder("work").getPath());

        args.put(UpgradeContext.UPGRADE_NEW_DBINI, ini("e.ini", "MQSTORE_DB_CONNECT=store").getPath());
        // Only the constructor runs, which is enough to fill TRG_DB_MQSTORE_DB_CONNECT: the store
        // name is expected to resolve to its folder under the backup dir.
        Stores.log(() -> new DbUpgrade(args));
        assertEquals(new File(backup, "store").getCanonicalPath(), UpgradeContext.TRG_DB_MQSTORE_DB_CONNECT);

        // A DB_PROPERTIES path inside the install dir is expected to become the same relative
        // path, conf/db.cfg, under the backup dir.
        args.put(UpgradeContext.UPGRADE_NEW_DBINI, ini("f.ini", "DATABASE_STORE_TYPE=External",
                 "DB_PROPERTIES=" + new File(tmp.getRoot(), "install/conf/db.cfg")).getPath());
        Stores.log(() -> new DbUpgrade(args));
        assertEquals(new File(backup, "conf/db.cfg").getCanonicalPath(), UpgradeContext.TRG_DB_PROPERTIES);
    }

    @Test
    public void readsSettingsOfTheDbIniFile() throws Exception {
        HashMap args = new HashMap();
        // The literal text null is expected to read as no value, a padded number to be trimmed,
        // and a non-number to fail with both the key and the raw value in the message.
        args.put(UpgradeContext.UPGRADE_NEW_DBINI,
                 ini("g.ini", "MQSTORE_DB_CONNECT=.", "DB_USER=null", "COMMIT_SIZE= 12 ", "DUMP=x1").getPath());
        Stores.log(() -> new DbUpgrade(args));
        assertNull(UpgradeContext.getProperty("DB_USER"));
        assertEquals(12, UpgradeContext.getIntProperty("COMMIT_SIZE", 0));
        try {
            UpgradeContext.getIntProperty("DUMP", 0);
            fail();
        } catch (EDbUpgradeException e) {
            assertEquals("Error parsing property value: DUMP = x1", e.getMessage());
        }
    }

    @Test
    public void messagesComeFromTheBundleOrAreTheKey() {
        // A known key gives its bundle text, while an unknown key comes back unchanged.
        assertEquals("Can't upgrade; Db not found", prAccessor.getString("DB_NOT_EXISTS"));
        assertEquals("NO_SUCH_KEY", prAccessor.getString("NO_SUCH_KEY"));
    }
}
