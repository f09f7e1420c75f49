/*
 * A final checked exception type that adds nothing beyond Exception's own members.
 */
package app.signal;

public final class EventDispatcher extends Exception
{

}
