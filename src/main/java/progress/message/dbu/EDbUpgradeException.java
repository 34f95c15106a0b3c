/*
 * Checked exception carrying a message, used to report upgrade failures.
 */
package progress.message.dbu;

public class EDbUpgradeException extends Exception{

    public EDbUpgradeException(String message) {
        super(message);
    }

}
