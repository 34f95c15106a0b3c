/*
 * An EDatabaseException subtype that carries only its message, so callers can catch it separately.
 */
package progress.message.db;

public class EBrokerNameTooLong extends EDatabaseException {

    public EBrokerNameTooLong(String message) {
        super(message);
    }

}
