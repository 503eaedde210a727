/*
 * A name and value string pair with getters only; RequestBuilder reads a first pair's name and
 * value as the auth uuid and token.
 */
package jibe.api.response;

public final class NameValue {

    private String name = null;
    private String value = null;

    public NameValue(String nm, String v) {
        name = nm;
        value = v;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }
}
