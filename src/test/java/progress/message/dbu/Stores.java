package progress.message.dbu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import progress.message.db.DBFactory;
import progress.message.db.jdbc.JDBCDatabase;

/**
 * Derby databases made with plain SQL, and the program's log, for the tests.
 */
class Stores {
    interface Job {
        void run() throws Exception;
    }

    /** opens (creating it where needed) the Derby database in dir and runs sql on it */
    static Connection derby(File dir, String... sql) throws Exception {
        // a new instance registers the driver again after DbUpgrade stopped the engine
        Class.forName(DBFactory.EMBEDDED_DRIVER).getDeclaredConstructor().newInstance();
        // ";create=true" makes the database when dir holds none, and otherwise opens the existing
        // one.
        Connection conn = DriverManager.getConnection("jdbc:derby:" + dir + ";create=true");
        Statement stmt = conn.createStatement();
        for (String s : sql)
            stmt.executeUpdate(s);
        stmt.close();
        return conn;
    }

    /** the program's JDBCDatabase on a Derby database made with sql */
    static JDBCDatabase database(File dir, String dbPropertiesFile, String... sql) throws Exception {
        // The setup connection is closed before the program opens its own.
        derby(dir, sql).close();
        return DBFactory.createJDBCDatabase("jdbc:derby:" + dir, "Broker1", new Properties(), DBFactory.EMBEDDED_DRIVER, dbPropertiesFile);
    }

    static Object query(Connection conn, String sql) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery(sql);
        // Gives the first column of the first row.
        rs.next();
        return rs.getObject(1);
    }

    /** what job writes to standard output, where the program logs */
    static String log(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes every write reach bytes before it is read.
        System.setOut(new PrintStream(bytes, true));
        try {
            job.run();
        } finally {
            // Standard output is put back even when job throws.
            System.setOut(out);
        }
        return bytes.toString();
    }
}
