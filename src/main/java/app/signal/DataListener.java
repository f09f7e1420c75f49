/*
 * Declares no members of its own; it only makes a subtype of Stream.
 */
package app.signal;

public interface DataListener extends Stream
{

}
