/*
 * Declares no members of its own; implementers need only satisfy Stream.
 */
package app.signal;

public interface Lifecycle extends Stream
{

}
