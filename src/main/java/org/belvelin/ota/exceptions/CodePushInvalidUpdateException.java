package org.belvelin.ota.exceptions;

/** An update that failed its signature or integrity check. */
public class CodePushInvalidUpdateException extends RuntimeException {
    public CodePushInvalidUpdateException(String message) {
        super(message);
    }
}
