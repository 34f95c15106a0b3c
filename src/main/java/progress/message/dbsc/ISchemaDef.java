package progress.message.dbsc;

import progress.message.db.EDatabaseException;

/**
 * The schema of a broker database.
 */
public interface ISchemaDef {
    void setStatusListener(IStatusListener listener);

    /** creates every schema object newer than fromVersion */
    void upgradeAll(int fromVersion) throws EDatabaseException;

    /** creates every schema object but the duplicate-detection table */
    void createAll() throws EDatabaseException;

    /** creates the duplicate-detection table */
    void createDD() throws EDatabaseException;
}
