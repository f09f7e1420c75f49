/*
 * Lets a caller pick up the source found by a SourceRacer thread, which appends the winning
 * StreamDownloader and then its URL to a shared list. restart clears any earlier pick and starts
 * the racer, advance polls the list until a pick appears and keeps it, and cancel interrupts the
 * racer.
 */
package app.signal;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ProbeSelector
{

    private List results;
    private SourceRacer racer;
    private StreamDownloader selected;
    private URL selectedUrl;

    public ProbeSelector(String streamName, DecoderConfig config, URL urls[])
    {
        selected = null;
        selectedUrl = null;
        // Synchronized because the racer thread appends to it while advance removes from the
        // caller's thread.
        results = Collections.synchronizedList(new LinkedList());
        racer = new SourceRacer(streamName, config, urls, results);
    }

    public final StreamDownloader getSelected()
    {
        return selected;
    }

    public final URL getSelectedUrl()
    {
        return selectedUrl;
    }

    public final boolean advance()
    {
        // Once a pick is made, later calls keep returning true without touching the list.
        if(selected != null)
            return true;
        // False means the racer has not appended yet, or finished without a winner.
        if(results.isEmpty())
            return false;
        // the racer adds the winning downloader followed by its URL
        selected = (StreamDownloader)results.remove(0);
        selectedUrl = (URL)results.remove(0);
        return true;
    }

    /**
     * Stops a racer that is still waiting for a source; it terminates the sources it started.
     */
    public final void cancel()
    {
        racer.interrupt();
    }

    public final void restart()
    {
        selected = null;
        selectedUrl = null;
        results.clear();
        racer.start();
    }

    static 
    {
        ServiceLocator.forClass(StreamDownloader.class);
    }
}
