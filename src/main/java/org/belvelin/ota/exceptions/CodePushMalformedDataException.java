package org.belvelin.ota.exceptions;

/** A file whose content could not be parsed. */
public class CodePushMalformedDataException extends RuntimeException {
    public CodePushMalformedDataException(String path, Throwable cause) {
        super("Unable to parse contents of " + path, cause);
    }
}
