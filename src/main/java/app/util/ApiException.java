/*
 * Checked exception that carries only a message, with no cause or code.
 */
package app.util;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
