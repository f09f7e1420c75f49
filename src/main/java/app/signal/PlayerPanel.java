/*
 * Builds a fixed-layout Swing control strip inside a caller's JPanel and relays user actions to
 * registered PlayerEventListener objects. build must run first, because it stores the panel,
 * player context and message bundle and creates every control. Until then, clearControls,
 * setVolume and the text and time setters throw NullPointerException. Play, pause and stop clicks
 * and volume changes are forwarded to each listener in registration order. The setters push player
 * state back into the labels and the volume slider.
 */
package app.signal;

import com.dalmelin.PlayerApplet;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PlayerPanel
{
    /**
     * Shared by the button and slider handlers. A listener added or removed from inside a callback
     * makes the Vector iterator throw ConcurrentModificationException.
     */
    private Vector listeners = new Vector();
    private PlayerApplet.PlayerContext applet;

    private JLabel backgroundLabel;
    private JLabel infoLabel;
    private JLabel clockLabel;
    private JLabel logoLabel;
    private JSlider volumeSlider;
    private JSlider progressSlider;
    private JButton playButton;
    private JButton pauseButton;
    private JButton stopButton;

    private JPanel panel;
    private ResourceBundle messages;

    public PlayerPanel()
    {
    }

    public final void addListener(PlayerApplet.PlayerEventListener l)
    {
        listeners.add(l);
    }

    public final boolean removeListener(PlayerApplet.PlayerEventListener l)
    {
        return listeners.remove(l);
    }

    /**
     * Detaches these controls from the panel; the fields still reference them.
     */
    public final void clearControls()
    {
        panel.remove(backgroundLabel);
        panel.remove(infoLabel);
        panel.remove(clockLabel);
        panel.remove(logoLabel);
        panel.remove(volumeSlider);

        panel.remove(playButton);
        panel.remove(pauseButton);
        panel.remove(stopButton);
    }

    /**
     * Sets the tooltip from the bundle, then positions the component absolutely; the bounds take
     * effect because build sets a null layout. A non-null labelKey must exist in the bundle, since
     * ResourceBundle.getString throws MissingResourceException for an absent key.
     */
    private void addComponent(Container c, JComponent jc, int x, int y, int width, int height, String labelKey)
    {
        if (labelKey != null && messages.getString(labelKey) != null)
        {
            jc.setToolTipText(messages.getString(labelKey));
        }
        jc.setBounds(x, y, width, height);
        c.add(jc);
    }

    /**
     * Looks the path up first relative to PlayerPanel's package through its class loader, then
     * resolves it against the context's base URL. A malformed URL returns null, which leaves the
     * matching control without an icon.
     */
    private ImageIcon loadIcon(String icon)
    {
        URL img;

        img = PlayerPanel.class.getResource(icon);

        if (img == null)
        {
            try
            {
                img = new URL(applet.getBaseUrl(), icon);
            }
            catch (MalformedURLException mue) 
            {
                return null;
            }
        }

        if (img != null)
        {
            return new ImageIcon(img);
        }
        else
        {
            return null;
        }
    }

    public final void build(JPanel panel, PlayerApplet.PlayerContext applet, ResourceBundle messages)
    {
        this.panel = panel;
        this.applet = applet;
        this.messages = messages;

        ImageIcon bgIcon = null;
        ImageIcon playIcon = null;
        ImageIcon pauseIcon = null;
        ImageIcon stopIcon = null;
        ImageIcon logoIcon = null;

        bgIcon = loadIcon("images/bg.jpg");
        playIcon = loadIcon("images/play.jpg");
        pauseIcon = loadIcon("images/pause.jpg");
        stopIcon = loadIcon("images/stop.jpg");

        // Without a context logo, the play icon is reused for the logo label.
        if (applet.getLogo() != null)
        {
            logoIcon = new ImageIcon(applet.getLogo());
        }
        else
        {
            logoIcon = playIcon;
        }

        panel.setBackground(new Color(102, 106, 117));

        backgroundLabel = new JLabel();
        infoLabel = new JLabel();
        clockLabel = new JLabel();
        logoLabel = new JLabel();
        volumeSlider = new JSlider();
        progressSlider = new JSlider(0, 1000);

        playButton = new JButton();
        pauseButton = new JButton();
        stopButton = new JButton();

        backgroundLabel.setIcon(bgIcon);
        backgroundLabel.setOpaque(true);

        logoLabel.setIcon(logoIcon);

        infoLabel.setFont(new Font("Arial", Font.BOLD, 14));
        infoLabel.setText(applet.getInfoText());

        clockLabel.setFont(new Font("Arial", Font.BOLD, 14));

        // JSlider's default range is 0 to 100, so 100 is full volume and the listener below
        // reports values from 0.0 to 1.0; for example, position 55 gives 0.55f.
        volumeSlider.setValue(100);
        volumeSlider.setBackground(new Color(102, 106, 117));
        volumeSlider.addChangeListener(
            new ChangeListener()
            {
                public final void stateChanged(ChangeEvent evt)
                {
                    Iterator it = listeners.iterator();

                    while (it.hasNext())
                    {
                        PlayerApplet.PlayerEventListener l = (PlayerApplet.PlayerEventListener)it.next();
                        l.volumeChanged(volumeSlider.getValue() / 100.0f);
                    }

                }
            }
        );

        // Progress is shown on a 0 to 1000 scale, and the slider is disabled so the user cannot
        // drag it.
        progressSlider.setValue(1000);
        progressSlider.setBackground(new Color(102, 106, 117));
        progressSlider.setEnabled(false);
        progressSlider.setForeground(new Color(102, 106, 117));
        progressSlider.repaint();

        // One border instance is shared by all three buttons and draws a 1-pixel black line on the
        // left and right.
        MatteBorder b = BorderFactory.createMatteBorder(0, 1, 0, 1, Color.black);

        playButton.setIcon(playIcon);
        playButton.setBorder(b);
        playButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                Iterator it = listeners.iterator();

                while (it.hasNext())
                {
                    ((PlayerApplet.PlayerEventListener)it.next()).play();
                }
            }
        });

        pauseButton.setIcon(pauseIcon);
        pauseButton.setBorder(b);
        pauseButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                Iterator it = listeners.iterator();

                while (it.hasNext())
                {
                    ((PlayerApplet.PlayerEventListener)it.next()).pause();
                }
            }
        });

        stopButton.setIcon(stopIcon);
        stopButton.setBorder(b);
        stopButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                Iterator it = listeners.iterator();

                while (it.hasNext())
                {
                    ((PlayerApplet.PlayerEventListener)it.next()).stop();
                }
            }
        });

        addComponent(panel, playButton, 7, 88, 35, 17, "play_label");
        addComponent(panel, pauseButton, 47, 88, 35, 17, "pause_label");
        addComponent(panel, stopButton, 87, 88, 35, 17, "stop_label");
        addComponent(panel, logoLabel, 144, 79, 89, 41, "logo_label");
        addComponent(panel, infoLabel, 20, 10, 355, 50, "info_label");
        addComponent(panel, clockLabel, 300, 10, 80, 50, "clock_label");
        addComponent(panel, volumeSlider, 264, 88, 89, 18, "volume_label");
        addComponent(panel, progressSlider, 14, 56, 347, 18, "progress_label");

        // Added last so it has the highest child index. Swing paints higher indices first, so the
        // background sits beneath every other control.
        addComponent(panel, backgroundLabel, 0, 0, 377, 121, null);

        // With a null layout, the panel keeps the bounds set through addComponent instead of
        // arranging its children itself.
        panel.setLayout(null);
    }

    public final void setVolume(float value)
    {
        // Scales back to the slider's 0 to 100 range, truncating; for example, 0.557f becomes 55.
        // A changed value fires the ChangeListener, so listeners also receive volumeChanged.
        volumeSlider.setValue((int)(value * 100.0f));
    }

    public final void setInfoText(String key)
    {
        // A null key restores the context's default info text instead of a bundle message.
        if (key == null)
        {
            infoLabel.setText(applet.getInfoText());
        }
        else
        {
            infoLabel.setText(messages.getString(key));
        }
    }

    public final void setPercentText(String key, int percent)
    {
        if (key == null)
        {
            infoLabel.setText(applet.getInfoText());
        }
        else
        {
            // For example, a key whose bundle text is "Loading" with percent 40 shows "Loading
            // 40%".
            infoLabel.setText(messages.getString(key) + " " + percent + "%");
        }
    }

    /**
     * Days and hours appear only when nonzero, hours also after days, and are zero padded; minutes
     * and seconds always show two digits. E.g. 3,723,000 ms gives 01:02:03, and 65,000 ms gives
     * 01:05.
     */
    public final void setTime(long millis)
    {
        String days = "";
        String hours = "";
        String minutes = "";
        String seconds = "";

        // Each unit is what remains after the larger units are removed. For example, 3,723,000 ms
        // gives 0 days, 3,723,000 / 3,600,000 = 1 hour, 123,000 / 60,000 = 2 minutes and 3,000 /
        // 1000 = 3 seconds.
        long daysValue = millis / 24 / 60 / 60 / 1000;
        long hoursValue = (millis - daysValue * 24 * 60 * 60 * 1000) / 60 / 60 / 1000;
        long minutesValue = (millis - daysValue * 24 * 60 * 60 * 1000 - hoursValue * 60 * 60 * 1000) / 60 / 1000;
        long secondsValue = (millis - daysValue * 24 * 60 * 60 * 1000 - hoursValue * 60 * 60 * 1000 - minutesValue * 60 * 1000) / 1000;

        // Days of 10 or more print unpadded, while 1 to 9 get a leading zero; for example, 2 days
        // shows 02:.
        if (daysValue >= 10)
        {
            days = Long.toString(daysValue) + ":";
        }
        else if (daysValue > 0)
        {
            days = "0" + Long.toString(daysValue) + ":";
        }

        if (hoursValue >= 10)
        {
            hours = Long.toString(hoursValue) + ":";
        }
        else if (hoursValue > 0 || daysValue > 0)
        {
            hours = "0" + Long.toString(hoursValue) + ":";
        }

        minutes = Long.toString(minutesValue) + ":";
        if (minutesValue < 10)
        {
            minutes = "0" + minutes;
        }

        seconds = Long.toString(secondsValue);
        if (secondsValue < 10)
        {
            seconds = "0" + seconds;
        }

        String time = days + hours + minutes + seconds;

        clockLabel.setText(time);
    }
}
