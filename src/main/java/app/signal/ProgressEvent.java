/*
 * An empty interface whose only contract is the inherited Stream one.
 */
package app.signal;

public interface ProgressEvent extends Stream
{

}
