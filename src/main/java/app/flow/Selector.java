package app.flow;

import N5.d_2;

/**
 * Subclasses decide acceptance and supply the child array for the same object.
 */
public abstract class Selector {
    public abstract boolean accepts(Object obj);

    public abstract d_2[] children(Object obj);
}
