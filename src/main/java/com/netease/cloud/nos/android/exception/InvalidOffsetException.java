package com.netease.cloud.nos.android.exception;

/**
 * Checked exception, so callers must catch or declare it. It adds no fields; the four constructors
 * only pass the message and cause on to Exception.
 */
public class InvalidOffsetException extends Exception{
	/**
	 * Fixed serialization id; keep it unchanged so serialized instances stay readable across
	 * builds.
	 */
	private static final long serialVersionUID = -2354050554608013051L;

	/**
	 * Constructs an InvalidOffsetException with no detail message.
	 */
	public InvalidOffsetException() {
    }

	/**
	 * Constructs an InvalidOffsetException with the specified detail message.
	 * @param msg 
	 * 		the detail message to use for this InvalidOffsetException
	 */
	public InvalidOffsetException(String msg) {
        super(msg);
    }

	/**
	 * Constructs a new InvalidOffsetException with the specified cause and a detail message of
     * <code>(cause==null ? null : cause.toString())</code>. (which typically contains
     * the class and detail message of <code>cause</code>).
	 * @param cause 
	 * 		the cause (which is saved for later retrieval by the {@link Throwable#getCause()} method).
	 */
    public InvalidOffsetException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an InvalidOffsetException with the specified detail message and cause.
     * @param msg
     * 		the detail message to use for this InvalidOffsetException
     * @param cause 
     * 		the cause (which is saved for later retrieval by the {@link Throwable#getCause()} method).
     */
    public InvalidOffsetException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
