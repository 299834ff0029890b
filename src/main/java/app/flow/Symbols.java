package app.flow;

import kotlinx.coroutines.internal.Symbol;

/**
 * Three shared Symbol markers, created once when the class loads and labelled by name.
 */
public abstract class Symbols {
    public static final Symbol NULL_SYMBOL = new Symbol("NULL");
    public static final Symbol UNINITIALIZED_SYMBOL = new Symbol("UNINITIALIZED");
    public static final Symbol DONE_SYMBOL = new Symbol("DONE");
}
