/*
 * Callback whose single method handles a ResultSet row and may throw EDatabaseException.
 */
package progress.message.dbu;

import java.sql.ResultSet;

import progress.message.db.EDatabaseException;

public interface IRowHandler
{
  void handleRow(ResultSet rs) throws EDatabaseException;
}
