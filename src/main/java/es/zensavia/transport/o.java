/*
 * Stand-in for one of the code's string hiders: it hands its argument back
 * unchanged and decodes nothing.
 */
package es.zensavia.transport;

public final class o {

    private o() {
    }

    /**
     * Null in gives null out, and the caller gets back the same String reference.
     */
    static String A(final String value) {
        return value;
    }
}
