/*
 * Log failure carrying one of the numeric codes below and, when built from another exception, that
 * exception and its message.
 */
package com.syrorio.jts.util;

public class LogException extends Exception {
  private final int _errorCode;
  /**
   * Stored here rather than passed to the superclass as a cause, so getCause returns null; read it
   * through getException.
   */
  private final Exception _exception;

  public static final int LOG_FULL = 0x01;
  public static final int SYNC_FAILED = 0x02;
  public static final int READ_MODE = 0x03;
  public static final int WRITE_MODE = 0x04;
  public static final int INVALID_LENGTH = 0x05;
  public static final int UNABLE_TO_OPEN = 0x06;
  public static final int SETSIZE_ERROR = 0x07;
  public static final int LENGTH_MISMATCH = 0x08;
  public static final int DIGEST_CREATE = 0x09;
  public static final int DIGEST_MISMATCH = 0x0A;
  public static final int LOG_WRITE_ERROR = 0x0B;
  public static final int LOG_READ_ERROR = 0x0C;
  public static final int INVALID_TYPE = 0x0D;
  public static final int CLOSE_ERROR = 0x0E;

  public LogException (Exception ex, int errorCode) {
    // The message is taken from ex, so ex must be non-null.
    this(ex, ex.getMessage(), errorCode);
  }

  public LogException (String errorMsg, int errorCode) {
    this(null, errorMsg, errorCode);
  }

  private LogException (Exception ex, String errorMsg, int errorCode) {
    super(errorMsg);
    _exception = ex;
    _errorCode = errorCode;
  }

  public int getErrorCode () {
    return _errorCode;
  }

  public Exception getException () {
    return _exception;
  }
}
