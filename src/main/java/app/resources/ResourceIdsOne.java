/*
 * Exposes one Android resource identifier, assigned once when the class loads.
 */
package app.resources;

public abstract class ResourceIdsOne {

    // Android resource identifier.
    public static final int resourceId;

    static{
        resourceId = 2130968961;
    }
}
