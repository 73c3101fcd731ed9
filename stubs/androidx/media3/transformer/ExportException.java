// Stand-in for media3's ExportException: an error code and its name.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;

    public final int errorCode;

    ExportException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCodeName() {
        // Only one code has a name here, while media3 names each of its error codes.
        switch (errorCode) {
            case ERROR_CODE_IO_UNSPECIFIED: return "ERROR_CODE_IO_UNSPECIFIED";
            default: return "invalid error code";
        }
    }
}
