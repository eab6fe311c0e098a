/*
 * Checked exception that carries a message and a cause, with no state of its own.
 */
package cat.playful.sounds.utils;

public class CaughtException extends Exception {

    public CaughtException (String message, Throwable cause) {
        super (message, cause);
    }
}
