/*
 * A checked exception for database failures that carries only a message text.
 */
package progress.message.db;

public class EDatabaseException extends Exception {

    public EDatabaseException(String message) {
        super(message);
    }

}
