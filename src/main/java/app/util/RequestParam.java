package app.util;

/**
 * One request parameter: a name and its value (text, number or JSON).
 */
public class RequestParam {

    private final String name;
    private final Object value;

    public RequestParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
