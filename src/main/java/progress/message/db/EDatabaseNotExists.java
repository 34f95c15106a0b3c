/*
 * Thrown by JDBCDatabase.newConnection when the target database does not exist.
 */
package progress.message.db;

public class EDatabaseNotExists extends EDatabaseException {

    public EDatabaseNotExists(String message) {
        super(message);
    }

}
