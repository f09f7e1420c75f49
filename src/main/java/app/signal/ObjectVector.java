package app.signal;

import java.util.Vector;

/**
 * ObjectVector class
 * <p/>
 * The ObjectVector class represents a growable array of Object values
 */
public final class ObjectVector extends Vector {

}
