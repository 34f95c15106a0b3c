/*
 * Tests the row-level helpers of the upgrade on small Derby tables: dumping a table, copying it
 * between stores, deleting its rows, and reading it through TableHelper. Before each test a source
 * store is built with a Msgs table of five rows whose nulls fall in different columns, so each
 * column type is seen both with a value and as null.
 */
package progress.message.dbu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.db.DBFactory;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;

public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One column from each type family that the dump output below tells apart: integer, character,
     * timestamp and binary.
     */
    static final String CREATE_MSGS =
        "create table Msgs (Id INTEGER, Name VARCHAR(32), Sent TIMESTAMP, Body VARCHAR(16) FOR BIT DATA)";

    JDBCDatabase source;

    @Before
    public void makeSource() throws Exception {
        // Row 1 has a null timestamp and a three-byte body, and row 2 has the only non-null
        // timestamp and a null name; the null properties file means the source has no db
        // properties.
        source = Stores.database(new File(tmp.getRoot(), "src"), null, CREATE_MSGS,
            "insert into Msgs values (1, 'alpha', null, X'010203'), (2, null, '2024-05-06 07:08:09', null),"
            + " (3, 'gamma', null, X'04'), (4, 'delta', null, null), (5, 'eps', null, X'05')");
    }

    @Test
    public void dumpSQLTablePrintsEachColumnWithItsTypeAndValue() throws Exception {
        // The dump is pointed at the source through these static SRC_ settings; the ini only
        // supplies what the constructor needs.
        UpgradeContext.SRC_DB_CONNECT = "jdbc:derby:" + new File(tmp.getRoot(), "src");
        UpgradeContext.SRC_JDBC_DRIVER = DBFactory.EMBEDDED_DRIVER;
        UpgradeContext.SRC_DB_PROPERTIES = null;
        File ini = new File(tmp.getRoot(), "broker.ini");
        Files.write(ini.toPath(), "BROKER_NAME=Broker1\nMQSTORE_DB_CONNECT=.".getBytes());
        HashMap args = new HashMap();
        args.put(UpgradeContext.UPGRADE_NEW_DBINI, ini.getPath());
        // With a maximum of two rows, only the first two of the five source rows are expected in
        // the dump.
        args.put(UpgradeContext.UPGRADE_DUMP_ROWS_MAXCT, "2");

        String log = Stores.log(() -> new DbUpgrade(args).dumpSQLTable("Msgs"));
        assertTrue(log, log.contains("ID:  (java.sql.Types.INTEGER) 1\n"));
        assertTrue(log, log.contains("NAME:  (java.sql.Types.CHAR/VARCHAR)  (len= 5) alpha\n"));
        assertTrue(log, log.contains("SENT:  (java.sql.Types.TIMESTAMP/DATE/TIME) null"));
        // A binary column is printed as its length, here 3 for X'010203'.
        assertTrue(log, log.contains("BODY:  (java.sql.Types.BINARY/LONGVARBINARY/VARBINARY) length= 3\n"));
        assertTrue(log, log.contains("SENT:  (java.sql.Types.TIMESTAMP/DATE/TIME) 2024-05-06 07:08:09.0"));
        assertTrue(log, log.contains("NAME:  (java.sql.Types.CHAR/VARCHAR) null"));
        assertTrue(log, log.contains("rowsDumped= 2"));
    }

    @Test
    public void copyTableLoadsRowsInBatchesAndRefusesUnlikeTables() throws Exception {
        File trg = new File(tmp.getRoot(), "trg");
        JDBCDatabase target = Stores.database(trg, null, CREATE_MSGS);
        // With a commit size of 2, five rows give two progress lines of 2 rows each before the
        // completion line reports all 5. The setting is static, so it is put back to 2000
        // afterwards.
        UpgradeContext.DBUPGRADE_COMMIT_SIZE = 2;
        String log = Stores.log(() -> Util.copyTable(source, target, "Msgs"));
        UpgradeContext.DBUPGRADE_COMMIT_SIZE = 2000;
        // Splitting on the progress text yields one more piece than there are matches, hence the
        // minus one.
        assertEquals(2, log.split("Loading DB table  Msgs; inserted 2 rows").length - 1);
        assertTrue(log, log.contains("Completed load of DB table Msgs; inserted 5 rows"));
        Connection conn = Stores.derby(trg);
        assertEquals(5, Stores.query(conn, "select count(*) from Msgs"));
        assertNull(Stores.query(conn, "select Sent from Msgs where Id = 1"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Stores.query(conn, "select Body from Msgs where Id = 1"));
        conn.close();

        // a target whose db properties say it stores no null dates gets its null timestamp
        File cfg = new File(tmp.getRoot(), "nodatenull.cfg");
        Files.write(cfg.toPath(), "DB_DATE_NULL=false".getBytes());
        File trg2 = new File(tmp.getRoot(), "trg2");
        Stores.log(() -> Util.copyTable(source, Stores.database(trg2, cfg.getPath(), CREATE_MSGS), "Msgs"));
        conn = Stores.derby(trg2);
        // The null Sent of row 1 is expected to arrive as the zero point of Timestamp rather than
        // as null.
        assertEquals(Timestamp.valueOf("1970-01-01 00:00:00"), Stores.query(conn, "select Sent from Msgs where Id = 1"));
        conn.close();

        // This target's Msgs has only the Id column, so the copy must fail with an exception that
        // names a missing source column such as NAME.
        JDBCDatabase unlike = Stores.database(new File(tmp.getRoot(), "unlike"), null, "create table Msgs (Id INTEGER)");
        try {
            Stores.log(() -> Util.copyTable(source, unlike, "Msgs"));
            fail();
        } catch (EDatabaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NAME"));
        }
    }

    @Test
    public void deleteTableRowsReturnsHowManyWent() throws Exception {
        // All five source rows are deleted and their count returned, so a fresh TableHelper then
        // counts none.
        assertEquals(5, Util.deleteTableRows(source, "Msgs"));
        assertEquals(0, new TableHelper(source, "Msgs").getCount());
    }

    @Test
    public void tableHelperReadsEveryRowInOrder() throws Exception {
        TableHelper helper = new TableHelper(source, "Msgs");
        final ArrayList ids = new ArrayList();
        // beginRead takes the order clause, so rows come back by descending Id; getNextRow hands
        // each row to the callback until hasMoreRows turns false.
        helper.beginRead("Id desc");
        while (helper.hasMoreRows())
            helper.getNextRow(rs -> {
                try {
                    ids.add(rs.getInt("Id"));
                } catch (java.sql.SQLException e) {
                    fail(e.toString());
                }
            });
        helper.closeRead();
        assertEquals(java.util.Arrays.asList(5, 4, 3, 2, 1), ids);
        // getCount is expected to equal the number of rows read, which is five.
        assertEquals(ids.size(), helper.getCount());
    }
}
