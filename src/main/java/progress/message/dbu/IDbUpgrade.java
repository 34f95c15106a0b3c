package progress.message.dbu;

import progress.message.db.Db;
import progress.message.db.jdbc.JDBCDatabase;

/**
 * Each step takes a JDBC source database and a target Db, and reports any failure as
 * EDbUpgradeException.
 */
public interface IDbUpgrade {
    
    void upgradeBasic(JDBCDatabase refSrcDB, Db refTargetDB) throws EDbUpgradeException;

//  ####################     DD DB Upgrade Methods    ############
    
    /**
     *   This method is used to upgrade or copy the DD tables.
     */
    
    void upgradeDD(JDBCDatabase refSrcDB, Db refTargetDB) throws EDbUpgradeException;

}
