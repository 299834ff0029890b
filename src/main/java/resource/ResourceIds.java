/*
 * Exposes one int constant, resourceId, set once in a static initializer.
 */
package resource;

/**
 * リソースIDを格納している抽象クラス.
 */
public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 0x7f0a0467;
    }
}
