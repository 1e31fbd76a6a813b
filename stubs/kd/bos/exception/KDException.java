// Stand-in for the Kingdee platform: the platform's exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + (args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args)), cause);
    }
}
