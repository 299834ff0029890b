package app.flow;

import k6.F_2;

/**
 * Three shared F_2 markers, created once when the class loads and labelled by name.
 */
public abstract class Symbols {
    public static final F_2 NULL_SYMBOL = new F_2("NULL");
    public static final F_2 UNINITIALIZED_SYMBOL = new F_2("UNINITIALIZED");
    public static final F_2 DONE_SYMBOL = new F_2("DONE");
}
