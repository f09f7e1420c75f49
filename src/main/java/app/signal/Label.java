package app.signal;

/**
 * A named label that can be switched on or off.
 */

public class Label
{
  private static final String className = Label.class.getName();

  public String label;
  public boolean enabled;

  /**
   * A new label starts enabled; the text is stored as given.
   */
  public Label(String label)
  {
    this.enabled = true;
    this.label = label;
  }

}
