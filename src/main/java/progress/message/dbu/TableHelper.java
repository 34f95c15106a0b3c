/*
 * Wraps one table of a JDBCDatabase for row work: counting, reading rows one at a time, deleting
 * every row, dumping rows to debug output, and copying all rows from another TableHelper's table
 * into this one. Read-side methods lazily open one private autocommit connection kept in
 * m_autoConn and reuse it until close() drops it; getCount and dump close it when they finish. A
 * read runs beginRead, then hasMoreRows before each getNextRow, then closeRead. copy drives the
 * source helper through that same sequence while inserting into this table over a separate
 * non-autocommit connection, and setTrgTimeStamp maps timestamp columns between the two databases'
 * null conventions.
 */
package progress.message.dbu;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Vector;

import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.IColumnDef;
import progress.message.db.jdbc.JDBCDatabase;

/**
 * Encapsulate row level table level database operations
 *
 */

public class TableHelper  {
    /**
     * Unqualified table name; every statement passes it through m_db.table() to get the name used
     * in the SQL text.
     */
    String              m_tableName;
    JDBCDatabase        m_db;
    /**
     * Elements are either IColumnDef objects or String column names; when null, beginRead and dump
     * select "*". Only the three-argument constructor sets it.
     */
    Vector              m_columns; // used for specifying the selected columns
    //  db connection used for the autoCommit=true with these methods which are also
    // called using a transaction:
    Connection          m_autoConn;
    /**
     * Cursor state opened by beginRead, advanced by hasMoreRows, exposed by getNextRow, and
     * released by hasMoreRows at the end of rows or by closeRead.
     */
    PreparedStatement   m_selectStmt; 
    ResultSet           m_rs;     

    /**
     * When true, copy prints each column's JDBC type group and name to standard output as it binds
     * the value.
     */
    boolean DEBUG = false;

    /**
     * Leaves m_columns null, so beginRead and dump select every column.
     */
    public TableHelper(JDBCDatabase db, String tableName) {
        m_db = db;
        m_tableName = tableName;
    }

    /**
     * columns limits beginRead and dump to the listed columns, in that order; because copy takes
     * its column list from the source row set's metadata, this also limits what is copied when the
     * helper is used as the source.
     */
    public TableHelper(JDBCDatabase db, String tableName, Vector columns) {
        m_db = db;
        m_tableName = tableName;
        m_columns = columns;
    }

    public String getTableName() {
        return m_tableName;
    }
    
    /**
     * Runs select count(*) and returns its single value; if the query fails, count stays 0 unless
     * handleSQLException throws. The finally block closes m_autoConn, and closing a JDBC
     * connection closes its statements, so call this before beginRead, as copy does, and not in
     * the middle of a read.
     */
    public int getCount()throws EDatabaseException {
        int count = 0;
        try {
            //  Use a private autoCommit=true connection
            if (m_autoConn == null) {
                m_autoConn = m_db.newConnection();
                m_autoConn.setAutoCommit(true);
            }
            PreparedStatement stmt;
            StringBuffer sbs = new StringBuffer("Select count(*) from ");
            sbs.append(m_db.table(m_tableName));
            stmt = m_autoConn.prepareStatement(sbs.toString());
            ResultSet rs = stmt.executeQuery();
            // count(*) yields exactly one row, so the loop body runs once.
            while (rs.next()) {
                count = rs.getInt(1);
            }
            rs.close();
            stmt.close();
            stmt = null;
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        } finally {
            close();
        }
        return count;
    }
    
    public JDBCDatabase     getDb() {
        return m_db;
    }
    
    /**
     * Selects without ordering.
     */
    public void beginRead()throws EDatabaseException {
        beginRead(null);
    }
    /**
     * orderby is appended verbatim after "order by", e.g. "NAME desc"; null means no ordering.
     * Leaves the cursor before the first row and the connection open until closeRead.
     */
    public void beginRead(String orderby)throws EDatabaseException {
        try {
            //  Use a private autoCommit=true connection
            if (m_autoConn == null) {
                m_autoConn = m_db.newConnection();
                m_autoConn.setAutoCommit(true);
            }
            String collist = " * ";
            if (m_columns != null)
                collist = buildColList(m_columns);
            StringBuffer sbs = new StringBuffer("Select ").
                append(collist).append(" from ").
                append(m_db.table(m_tableName));
            if (orderby != null)
                sbs.append(" order by ").append(orderby);
            m_selectStmt = m_autoConn.prepareStatement(sbs.toString());
            m_rs = m_selectStmt.executeQuery();
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
    }

    /**
     * Advances the cursor and must run before each getNextRow; beginRead must have run first,
     * since m_rs is otherwise null. At the end of rows it closes the result set and statement but
     * leaves m_autoConn open for closeRead to release.
     */
    public boolean hasMoreRows()throws EDatabaseException {
        boolean hasMore = false;
        try {
            hasMore = m_rs.next();
            if (!hasMore) {
                m_rs.close();
                m_selectStmt.close();
            }
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
        return hasMore;
    }
    
    /** get the resultSet but do not advance the cursor */
    public ResultSet getNextRow() throws EDatabaseException {
        // The row is the one the last hasMoreRows moved to; the same ResultSet shows a different
        // row after the next hasMoreRows and is closed once rows run out or closeRead runs.
        return m_rs;
    }
    
    /** pass the current row to the handler routine */
    public void getNextRow(IRowHandler handler) throws EDatabaseException {
        // The handler sees the row the last hasMoreRows moved to.
        handler.handleRow(m_rs);
    }
    
    /**
     * Closing an already closed JDBC ResultSet or Statement has no effect, so this may follow a
     * read that ran to the end; it also closes m_autoConn through close().
     */
    public void closeRead (){
        try {
            if (m_rs != null)
                m_rs.close();
            if (m_selectStmt != null)
                m_selectStmt.close();
            close();
        } catch (SQLException sqle) {
            // todo trace
        }
    }

    /**
     * Nulling the field makes the next read-side method open a fresh connection; an SQLException
     * from close is ignored.
     */
    public void close () {
        try {
            if (m_autoConn != null) {
                m_autoConn.close();
                m_autoConn = null;
            }
        } catch (SQLException sqle) {
            // todo trace
        }
    }
    
    /**
     * Runs with autocommit on, so the deletion is committed at once. Unlike getCount and dump, it
     * leaves m_autoConn open.
     */
    public int deleteAllRows()throws EDatabaseException {
        int nrows = 0;
        try {
            //  Use a private autoCommit=true connection
            if (m_autoConn == null) {
                m_autoConn = m_db.newConnection();
                m_autoConn.setAutoCommit(true);
            }
            PreparedStatement stmt;
            StringBuffer sbs = new StringBuffer("Delete from ");
            sbs.append(m_db.table(m_tableName));
            stmt = m_autoConn.prepareStatement(sbs.toString());
            // Returns the affected-row count, e.g. 40 for a table that held 40 rows.
            nrows = stmt.executeUpdate();
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
        return nrows;
    }

    public void dump() throws EDatabaseException {
        dump(0);
    }

    /**
     * max limits the rows printed and 0 means no limit; e.g. max 3 on a 10-row table prints 3 rows
     * and logs rowsDumped= 3. Closes m_autoConn on exit.
     */
    public void dump(int max) throws EDatabaseException {
        try {
            //  Use a private autoCommit=true connection
            if (m_autoConn == null) {
                m_autoConn = m_db.newConnection();
                m_autoConn.setAutoCommit(true);
            }
            String collist = " * ";
            if (m_columns != null)
                collist = buildColList(m_columns);
            StringBuffer sbs = new StringBuffer("Select ").
                append(collist).append(" from ").
                append(m_db.table(m_tableName));
            PreparedStatement stmt = m_autoConn.prepareStatement(sbs.toString());
            ResultSet rs = stmt.executeQuery();
            int rowCount = 0;
            Util.prtDebug("\nTable: " + m_tableName + " db: " + m_db.toString() +
                          " maxToDump= " + max);
            // rs.next() is evaluated before the limit check, so with max 3 the fourth call moves
            // the cursor, the limit test then fails, and the loop ends.
            while (rs.next() && (max == 0 || rowCount < max)) {
                rowCount ++;
                dumpRow(rs); 
            }
            rs.close();
            Util.prtDebug("\nTable: " + m_tableName + " rowsDumped= " + rowCount);
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        } finally {
            close();
        }
    }

    /**
     * Builds one debug line per column with its name, JDBC type group and value, or "null " when
     * wasNull reports SQL NULL. A column type not handled by the switch throws EDatabaseException
     * and stops the dump.
     */
    private void dumpRow(ResultSet srcRs) 
        throws EDatabaseException, SQLException {
        ResultSetMetaData srcRsMeta = srcRs.getMetaData();
        int ncols = srcRsMeta.getColumnCount();
        int jdbcDataType;
        String colName;
        for (int ncol = 1; ncol <= ncols; ncol ++) {
            StringBuffer sbs = new StringBuffer();
            colName = srcRsMeta.getColumnName(ncol); 
            // A newline before the first column separates one row's output from the next.
            if (ncol == 1)
                sbs.append("\n");
            sbs.append("\t" + colName); sbs.append(": ");
            int nchars = 0;
            jdbcDataType = srcRsMeta.getColumnType(ncol);
            switch (jdbcDataType) {
            case java.sql.Types.BIT:
                {
                    sbs.append(" (java.sql.Types.BIT) ");
                    boolean bval = srcRs.getBoolean(ncol);
                    // wasNull must follow the getter, because getBoolean returns false for SQL
                    // NULL and cannot tell it apart from a stored false.
                    if (!srcRs.wasNull())
                        sbs.append(bval);
                    else
                        sbs.append("null ");
                }
                break;
            case java.sql.Types.BINARY:
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.VARBINARY:
                {
                    sbs.append(" (java.sql.Types.BINARY/LONGVARBINARY/VARBINARY) ");
                    byte[] binarray = srcRs.getBytes(ncol);
                    // Only the length of a binary value is printed, not its bytes.
                    if (!srcRs.wasNull()) 
                        sbs.append("length= " + binarray.length);
                    else
                        sbs.append("null ");
                }
                break;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
                {
                    sbs.append(" (java.sql.Types.CHAR/VARCHAR) ");
                    String charray = srcRs.getString(ncol);
                    if (!srcRs.wasNull()) {
                        nchars = charray.length();
                        sbs.append(" (len= " + nchars + ") " + charray);
                    } else
                        sbs.append("null ");
                }
                break;
            case java.sql.Types.NUMERIC:
                {
                    sbs.append(" (java.sql.Types.NUMERIC) ");
                    int nval = srcRs.getInt(ncol);
                    if (!srcRs.wasNull())
                        sbs.append(nval);
                    else
                        sbs.append("null ");
                }
                break;
            case java.sql.Types.INTEGER:
                {
                    sbs.append(" (java.sql.Types.INTEGER) ");
                    int nval = srcRs.getInt(ncol);
                    if (!srcRs.wasNull())
                        sbs.append(nval);
                    else
                        sbs.append("null ");
                }
                break;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
                // Use getTimestamp because this method returns a millisecond
                // value.
                sbs.append(" (java.sql.Types.TIMESTAMP/DATE/TIME) ");
                java.sql.Timestamp tstamp = srcRs.getTimestamp(ncol);
                if (!srcRs.wasNull()) {
                    // m_dbdatenull false means this database stores a sentinel timestamp in place
                    // of NULL; a value equal to m_null_timestamp is labelled, then printed like
                    // any other.
                    if (!m_db.m_dbdatenull) { // only check null timestamp if database has one
                        if (tstamp.getTime() == m_db.m_null_timestamp.getTime()){
                            sbs.append("(null timestamp) ");
                        }
                    }
                    long trlongval = tstamp.getTime();
                    int trint = tstamp.getNanos();
                    trlongval += (trint / 1000000); 
                    sbs.append(tstamp.toString()).append(" ");
                    sbs.append(trlongval);
                } else
                    sbs.append("null ");
                break;
            default:
                throw new EDatabaseException("Unsupported jdbc datatype " + jdbcDataType
                                             + " " + srcRs.getMetaData().getColumnName(ncol));
            } 
            // Each column goes out as its own debug line.
            Util.prtDebug(sbs.toString());
        }
    }
    
    //  the table level copy
    public void copy(TableHelper srcTH, int commitNRows) 
        throws EDatabaseException {
        // Copies every row of srcTH's table into this table. Rows are read through srcTH's cursor
        // methods on its autocommit connection and inserted over dstConn, which has autocommit off
        // so inserts are committed in batches of commitNRows. commitNRows must be positive,
        // because it is used as a modulus and 0 would throw ArithmeticException. The destination
        // must start with the source's column names in the same order.
        Connection dstConn = null;
        PreparedStatement sqlstmt = null;
        ResultSet srcRs = null;
        int nrows = 0;
        long startTime = 0;
        long lastTime = 0, duration;
        int ncols = 0;
        try {
            // Todo use same txn for src read?
            dstConn = m_db.newConnection();
            dstConn.setAutoCommit(false);
            PreparedStatement dstIqry;
            dstIqry = null;
            boolean firstRow = true;
            // The count only feeds the starting log message; getCount closes srcTH's connection,
            // which beginRead then reopens, and nrows is reset to count inserted rows.
            nrows = srcTH.getCount();
            Object[] params = { m_tableName, (new Integer(nrows))};
            Util.logln(MessageFormat.format(prAccessor.getString("STARTING_TABLE_LOAD"), params));

            srcTH.beginRead();
            nrows = 0;
            startTime = System.currentTimeMillis();
            lastTime = startTime;
            while (srcTH.hasMoreRows()) {
                srcRs = srcTH.getNextRow();

                nrows += 1;
                ResultSetMetaData srcRsMeta = srcRs.getMetaData();
                // set up the insert statement based on table columns and catalog metadata
                if (firstRow) {
                    ncols = srcRsMeta.getColumnCount();
                    // Selects the source's column list from the destination only to get its
                    // metadata; a column the destination lacks makes this query fail, and
                    // checkCompatible rejects differing names or order.
                    dstIqry = dstConn.prepareStatement("select "
                                                       + buildColList(srcRsMeta)
                                                       + " from "
                                                       + m_db.table(m_tableName));
                    ResultSet dstRsMeta = dstIqry.executeQuery(); 
                    checkCompatible(srcRsMeta, dstRsMeta.getMetaData());
                    dstRsMeta.close(); dstRsMeta = null;
                    dstIqry.close(); dstIqry = null;
                    // prepare the insert statement
                    sqlstmt = dstConn.prepareStatement("insert into "
                                                       + m_db.table(m_tableName)
                                                       + " ( "
                                                       + buildColList(srcRsMeta)
                                                       + " ) "
                                                       + " values ( "
                                                       + buildParmList(ncols)
                                                       + " )");
                    // sqlstmt now holds an insert with one placeholder per column, e.g. columns A,
                    // B, C give insert into T ( A, B, C ) values ( ?, ?, ? ); it is reused for
                    // every row, with parameter ncol matching source column ncol.
                    firstRow = false;
                }
                int jdbcDataType;
                // Each source column's JDBC type picks the setter for the same parameter index; an
                // unlisted type throws EDatabaseException and ends the copy, while batches
                // committed earlier stay in the table.
                for (int ncol = 1; ncol <= ncols; ncol++) {
                    jdbcDataType = srcRsMeta.getColumnType(ncol);
                    switch (jdbcDataType) {
                    case java.sql.Types.BIT:
                        {
                            boolean bval = srcRs.getBoolean(ncol); 
                            if (srcRs.wasNull())
                                sqlstmt.setNull(ncol, jdbcDataType);
                            else
                                sqlstmt.setBoolean(ncol, bval);
                            if (DEBUG) System.out.println("java.sql.Types.BIT" + " " + 
                                                     srcRs.getMetaData().getColumnName(ncol));
                        }
                        break;
                    case java.sql.Types.BINARY:
                    case java.sql.Types.LONGVARBINARY:
                    case java.sql.Types.VARBINARY:
                        {
                            byte[] barray = srcRs.getBytes(ncol);
                            int len = 0;
                            if (srcRs.wasNull()) {
                                sqlstmt.setNull(ncol, jdbcDataType);
                            } else {
                                len = barray.length;
                                // m_dbsetbytes false marks a target that takes binary data as a
                                // stream; available() on a fresh ByteArrayInputStream equals the
                                // array length, so the whole value is sent.
                                if (m_db.m_dbsetbytes)
                                    sqlstmt.setBytes(ncol, barray);
                                else {
                                    // convert to setBinaryStream for db that do not
                                    // handle setBytes
                                    ByteArrayInputStream bin = new ByteArrayInputStream(barray);
                                    bin.reset();
                                    len = bin.available();
                                    sqlstmt.setBinaryStream(ncol, bin, len);
                                }

                            }
                            if (DEBUG) System.out.println("java.sql.Types.BINARY/LONGVARBINARY/VARBINARY" + " " + 
                                                     srcRs.getMetaData().getColumnName(ncol) +
                                                     " length= " + len);
                        }
                        break;
                    case java.sql.Types.CHAR:
                    case java.sql.Types.VARCHAR:
                        {
                            String charray = srcRs.getString(ncol);
                            // A NULL from a CHAR column is also bound with type VARCHAR.
                            if (srcRs.wasNull())
                                sqlstmt.setNull(ncol, java.sql.Types.VARCHAR);
                            else
                                sqlstmt.setString(ncol, charray);
                            if (DEBUG) System.out.println("java.sql.Types.VARCHAR/CHAR" + " " + 
                                                     srcRs.getMetaData().getColumnName(ncol));
                        }
                        break;
                    case java.sql.Types.NUMERIC:
                        {
                            int nval = srcRs.getInt(ncol);
                            if (srcRs.wasNull())
                                sqlstmt.setNull(ncol, jdbcDataType);
                            else
                                sqlstmt.setInt(ncol, nval);
                            if (DEBUG) System.out.println("java.sql.Types.NUMERIC" + " " + 
                                                     srcRs.getMetaData().getColumnName(ncol));
                        }
                        break;
                    case java.sql.Types.INTEGER:
                        {
                            int nval = srcRs.getInt(ncol);
                            if (srcRs.wasNull())
                                sqlstmt.setNull(ncol, jdbcDataType);
                            else
                                sqlstmt.setInt(ncol, nval);
                            if (DEBUG) System.out.println("java.sql.Types.INTEGER" + " " + 
                                                     srcRs.getMetaData().getColumnName(ncol));
                        }
                        break;
                    case java.sql.Types.TIMESTAMP:
                    case java.sql.Types.DATE:
                    case java.sql.Types.TIME:
                        {
                            // use getTimestamp(int) for both DATE and TIMESTAMP
                            java.sql.Timestamp tstamp = srcRs.getTimestamp(ncol); 
                            // SQL NULL becomes a null Timestamp so that setTrgTimeStamp applies
                            // the target's null rule; DATE and TIME columns are read as Timestamp
                            // too.
                            if (srcRs.wasNull())
                                tstamp = null;
                            setTrgTimeStamp(srcTH.getDb(), tstamp, m_db, sqlstmt, ncol);
                            if (DEBUG) System.out.println("java.sql.Types.TIMESTAMP/DATE/TIME" + " " + 
                                                       srcRs.getMetaData().getColumnName(ncol));
                        }
                        break;
                    default:
                        throw new EDatabaseException("Unsupported jdbc datatype " + jdbcDataType
                                                     + " " + srcRs.getMetaData().getColumnName(ncol));
                    } 
                }
                // Exec insert using sqlstmt for this row
                sqlstmt.executeUpdate();
                // Clears the bindings so the next row starts with no leftover values.
                sqlstmt.clearParameters();
                // Example: 25 rows with commitNRows 10 commit after rows 10 and 20; the final
                // commit below covers rows 21 to 25.
                if ((nrows % commitNRows) == 0) {
                    dstConn.commit();
                    // Adding 500 before dividing by 1000 rounds to whole seconds: 2499 ms gives 2,
                    // 2500 ms gives 3. The span covers only the rows since the previous status
                    // line.
                    duration = (System.currentTimeMillis() - lastTime + 500) / 1000;
                    // The status line reports commitNRows, the batch size, rather than the running
                    // total.
                    Object[] messageArgs = { m_tableName, new Integer(commitNRows), new Long(duration) };
                    Util.logln(MessageFormat.format(prAccessor.getString("STATUS_TABLE_LOAD"), messageArgs));
                    lastTime = System.currentTimeMillis();
                }
            } // end of row loop

            // Commits the last batch, which is smaller than commitNRows.
            dstConn.commit();
            // log complete
            long totalDuration = (System.currentTimeMillis() - startTime + 500) / 1000;
            Object[] messageArgs = { m_tableName, new Integer(nrows), new Long(totalDuration) };
            Util.logln(MessageFormat.format(prAccessor.getString("COMPLETED_TABLE_LOAD"), messageArgs));
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        } finally {
            // closeRead also closes srcTH's connection, so the source needs no separate close.
            try {
                srcTH.closeRead();
                if (sqlstmt != null) sqlstmt.close(); sqlstmt = null;
                if (dstConn != null) dstConn.close(); dstConn = null;
            } catch (SQLException sqle) {}
        }
        return;
    }

    // check if the src table is compatible with the destination
    void checkCompatible(ResultSetMetaData srcRsMeta, ResultSetMetaData dstRsMeta)
        throws EDatabaseException {
        // The destination may have extra trailing columns, but each source column must match the
        // destination column at the same position under case-sensitive String.equals. Example:
        // source (ID, NAME) with destination (ID, NAME, AGE) passes; with destination (NAME, ID)
        // it fails at column 1.
        try {
            int ncolsSrc = srcRsMeta.getColumnCount();
            int ncolsDst = dstRsMeta.getColumnCount();
            if (ncolsSrc > ncolsDst)
                throw new EDatabaseException("Tables not compatible; colcount1= "
                                             + ncolsSrc + " colcount2= " + ncolsDst);
            for (int ncol = 1; ncol <= ncolsSrc; ncol++) {
                if (!srcRsMeta.getColumnName(ncol).equals(dstRsMeta.getColumnName(ncol)))
                    throw new EDatabaseException("Tables not compatible; col " + ncol
                                                 + " table1Name= " + srcRsMeta.getColumnName(ncol)
                                                 + " table2Name= " + dstRsMeta.getColumnName(ncol));
            }
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
    }

    /**
     * Returns ncols comma-separated placeholders, e.g. 3 gives "?, ?, ?" and 0 gives an empty
     * string.
     */
    static String buildParmList(int ncols) {
        StringBuffer parmlist = new StringBuffer();
        for (int i = 0; i < ncols; i++) {
            if (i > 0)
                parmlist.append(", ");
            parmlist.append("?");
        }
        return parmlist.toString();
    }

    // return comma delimited list of column names based on srcRsMeta
    public static String buildColList(ResultSetMetaData srcRsMeta)
        throws SQLException {
        // JDBC column indexes start at 1, hence i + 1; e.g. columns ID, NAME give "ID, NAME".
        StringBuffer sbcollist = new StringBuffer();
        for (int i = 0; i < srcRsMeta.getColumnCount(); i++)
        {
            if (i > 0)
                sbcollist.append(", ");
            sbcollist.append(srcRsMeta.getColumnName(i + 1));
        }
        return sbcollist.toString();
    }

    // return comma delimited list of column names based on a list of column defs or names
    public static String buildColList(Vector columns)
        throws SQLException {
        // An element that is neither IColumnDef nor String causes ClassCastException at the cast,
        // and an empty Vector gives an empty string.
        StringBuffer sbcollist = new StringBuffer();
        for (int i = 0; i < columns.size(); i++)
        {
            if (i > 0)
                sbcollist.append(", ");
            Object obj = columns.elementAt(i);
            if (obj instanceof IColumnDef)
                sbcollist.append(((IColumnDef) obj).getColumnName());
            else 
                sbcollist.append((String) obj);
        }
        return sbcollist.toString();
    }
    
    // This routine sets the correct trg timestamp
    // based on the source database.
    // A source null timestamp value is treated as null; the dst timestamp
    // is then set to null either by setNull() or by setting it to
    // a null timestamp value
    
    public static void setTrgTimeStamp(JDBCDatabase srcDb, 
                                       java.sql.Timestamp tstamp,
                                       JDBCDatabase trgDb,
                                       PreparedStatement sqlstmt,
                                       int ncol) 
        throws SQLException {
        // The source value counts as null when it is SQL NULL or, if the source uses a sentinel
        // (m_dbdatenull false), when its millisecond time equals srcDb.m_null_timestamp.
        if ((tstamp == null)
            || (!srcDb.m_dbdatenull
                && (tstamp.getTime() == srcDb.m_null_timestamp.getTime())))
            tstamp = null;
        // Move the timestamp (can be null) to the corresponding field in the trg
        // database based on db type and use of timestamp or new Date().
        if (tstamp == null) {
            // If the database returns null dates:
            if (!trgDb.m_dbdatenull) // if db has a null date value
                {
                    if (trgDb.m_dbsettstamp) {
                        sqlstmt.setTimestamp(ncol, trgDb.m_null_timestamp);
                    } else {
                        sqlstmt.setDate(ncol, trgDb.m_null_date);
                    }
                } else {
                    if (trgDb.m_dbsettstamp) {
                        sqlstmt.setNull(ncol, java.sql.Types.TIMESTAMP);
                    } else {
                        sqlstmt.setNull(ncol, java.sql.Types.DATE);
                    }
                } 
        } else {
            // A non-null value is bound as a Timestamp when the target sets m_dbsettstamp, and
            // otherwise as a java.sql.Date built from its millisecond value.
            if (trgDb.m_dbsettstamp) {
                sqlstmt.setTimestamp(ncol, tstamp);
            } else {
                // the dst db does not handle timestamp for dates
                java.sql.Date sqlDate = 
                    new java.sql.Date(tstamp.getTime()
                                      + (tstamp.getNanos() / 1000000));
                sqlstmt.setDate(ncol, sqlDate);
            }
        }
    }

}
