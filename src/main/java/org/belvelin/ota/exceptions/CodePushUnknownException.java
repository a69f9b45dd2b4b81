/*
 * Unchecked exception that carries a message and its cause.
 */
package org.belvelin.ota.exceptions;

public class CodePushUnknownException extends RuntimeException {
    public CodePushUnknownException(String message, Throwable cause) {
        super(message, cause);
    }
}
