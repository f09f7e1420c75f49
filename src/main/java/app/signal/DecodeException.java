package app.signal;

/**
 * DecodeException class
 */
public final class DecodeException extends Exception {
}
