/*
 * Holds an entry's three strings exactly as they are passed to the constructor, with no null,
 * empty or format checks, and returns them through one-letter getters in constructor order.
 */
package es.zensavia.transport.g;

/**
 * Entrada: origen, código de provincia y destino.
 */
public class c {

    private final String origin;
    private final String provinceCode;
    private final String destination;

    public c(final String origin, final String provinceCode, final String destination) {
        this.origin = origin;
        this.provinceCode = provinceCode;
        this.destination = destination;
    }

    public String a() {
        return origin;
    }

    public String b() {
        return provinceCode;
    }

    public String c() {
        return destination;
    }
}
