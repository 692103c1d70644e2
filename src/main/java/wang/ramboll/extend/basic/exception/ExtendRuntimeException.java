/*
 * Unchecked exception that carries a message together with the exception that caused it.
 */
package wang.ramboll.extend.basic.exception;

public class ExtendRuntimeException extends RuntimeException {

    public ExtendRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
