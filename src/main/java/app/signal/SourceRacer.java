/*
 * Runs on its own thread to find the first source that starts receiving. It starts a paused
 * downloader for the first URL and polls it every 10 ms for about two seconds. If that source has
 * not started receiving, it starts downloaders for the remaining URLs and polls all of them until
 * one receives or the race is stopped. Losers are terminated, and the winner and its URL are
 * appended to the shared list, downloader first.
 */
package app.signal;

import java.net.URL;
import java.util.List;

public final class SourceRacer extends Thread
{

    private DecoderConfig config;
    private String streamName;
    private URL urls[];
    private List results;
    private StreamDownloader downloaders[];
    /**
     * Written only inside run when a sleep is interrupted; every loop checks it.
     */
    private volatile boolean stopped;

    public SourceRacer(String streamName, DecoderConfig config, URL urls[], List list)
    {
        this.config = config;
        this.streamName = streamName;
        this.urls = urls;
        results = list;
        // One slot per URL; a slot stays null until its source is started.
        downloaders = new StreamDownloader[urls.length];
    }

    @Override
    public final void run()
    {
        int winner = -1;
        // With no source there is nothing to race.
        if(urls.length == 0)
            return;
        if(!stopped)
        {
            downloaders[0] = new StreamDownloader(streamName, config, urls[0]);
            downloaders[0].paused = true;
            downloaders[0].moveToNext();
        }
        // give the first source up to about two seconds before racing the others
        for(int attempt = 0; attempt < 200 && !stopped; attempt++)
            if(downloaders[0].receiving)
            {
                winner = 0;
                break;
            } else
            {
                try
                {
                    Thread.sleep(10L);
                }
                catch(InterruptedException e)
                {
                    // an interrupt stops the race
                    stopped = true;
                }
            }

        if(winner < 0)
        {
            for(int i = 1; i < urls.length && !stopped; i++)
            {
                downloaders[i] = new StreamDownloader(streamName, config, urls[i]);
                downloaders[i].paused = true;
                downloaders[i].moveToNext();
            }

            while(!stopped && winner < 0) 
            {
                // When several sources are receiving in the same poll, the lowest index wins.
                for(int i = 0; i < downloaders.length; i++)
                    if(downloaders[i].receiving)
                    {
                        winner = i;
                        break;
                    }

                try
                {
                    Thread.sleep(10L);
                }
                catch(InterruptedException e)
                {
                    // an interrupt stops the race
                    stopped = true;
                }
            }
            // Also runs after a stop without a winner, so every started downloader is terminated
            // then too.
            for(int i = 0; i < downloaders.length; i++)
                if(i != winner && downloaders[i] != null)
                {
                    downloaders[i].terminate();
                    downloaders[i] = null;
                }

        }
        // After a stop without a winner nothing is appended, so ProbeSelector.advance keeps
        // returning false.
        if(winner >= 0)
        {
            results.add(downloaders[winner]);
            results.add(urls[winner]);
        }
    }
}
