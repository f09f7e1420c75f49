/*
 * A final checked exception with no added fields, constructors or methods.
 */
package app.signal;

public final class ReadException extends Exception
{

}
