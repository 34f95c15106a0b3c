/*
 * Static helpers for database upgrade work that wrap TableHelper: copying a table's rows between
 * two JDBC databases, deleting every row of a table, dumping a table, and printing messages
 * through OStream. Each TableHelper is created inside try and closed in finally, so a failing
 * operation still releases what was opened.
 */
package progress.message.dbu;

import java.util.Vector;

import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.util.server.OStream;

public class Util
{

public static void
copyTable( final JDBCDatabase sourceDatabase,
           final JDBCDatabase targetDatabase,
           final String tableName )
  throws EDatabaseException
{
  // The four-argument form hands this null column list to both TableHelper constructors.
  copyTable( sourceDatabase, targetDatabase, tableName, null );
}

public static void
copyTable( final JDBCDatabase sourceDatabase,
           final JDBCDatabase targetDatabase,
           final String tableName,
           final Vector       columns )
  throws EDatabaseException
{

  // Both start null so the finally block closes only helpers that were built; if the target
  // constructor throws, the source helper is still closed.
  TableHelper  sourceHelper  = null;
  TableHelper  targetHelper  = null;

  try
  {
    sourceHelper = new TableHelper( sourceDatabase, tableName, columns );
    targetHelper = new TableHelper( targetDatabase, tableName, columns );
    // The target helper runs the copy, reading from the source helper, with
    // UpgradeContext.DBUPGRADE_COMMIT_SIZE as the commit size.
    targetHelper.copy( sourceHelper, UpgradeContext.DBUPGRADE_COMMIT_SIZE );
  }
  finally
  {
    if( sourceHelper != null ) sourceHelper.close();
    if( targetHelper != null ) targetHelper.close();
  }
}
/*
 * delete all rows from <tableName>
 */
public static int
deleteTableRows( final JDBCDatabase database,
                 final String       tableName )
  throws EDatabaseException
{
  TableHelper  helper  = null;

  try
  {
    helper = new TableHelper( database, tableName );
    return helper.deleteAllRows();
  }
  finally
  {
    if( helper != null )
    {
      helper.close();
    }
  }
}

public static void
dumpTable( final JDBCDatabase database,
           final String          tableName )
  throws EDatabaseException
{
  dumpTable( database, tableName, 0 );
}

public static void
dumpTable( final JDBCDatabase database,
           final String          tableName,
           final int             numRows )
  throws EDatabaseException
{
  TableHelper  helper = null;

  try
  {
  helper = new TableHelper( database, tableName );
    helper.dump( numRows );
  }
  finally
  {
    if( helper != null ) helper.close();
  }
}
public static void logln( String msg ) {
  OStream.println( msg );
}
/**
 * Writes through OStream.println exactly as logln does; nothing here separates debug output from
 * other messages.
 */
public static void prtDebug( String msg ) {
  OStream.println( msg );
}
}
