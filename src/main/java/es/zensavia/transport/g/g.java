/*
 * Holds one service as seven strings, stored with no checks and no parsing. Numeric-looking values
 * such as a quantity of "10.00" stay text, and with no equals override, two services with equal
 * fields are still distinct in a Set.
 */
package es.zensavia.transport.g;

/**
 * Servicio: sentido, estación, destino, identificador, cantidad, orden y línea.
 */
public class g {

    private final String direction;
    private final String station;
    private final String destination;
    private final String id;
    private final String quantity;
    private final String order;
    private final String line;

    /**
     * The arguments follow the order of the getters a() to g(): direction, station, destination,
     * id, quantity, order, line. So new g("1", "MAD", "BCN", "S1", "10.00", "", "5") gives a()
     * "1", f() "" and g() "5".
     */
    public g(final String direction, final String station, final String destination, final String id,
            final String quantity, final String order, final String line) {
        this.direction = direction;
        this.station = station;
        this.destination = destination;
        this.id = id;
        this.quantity = quantity;
        this.order = order;
        this.line = line;
    }

    public String a() {
        return direction;
    }

    public String b() {
        return station;
    }

    public String c() {
        return destination;
    }

    public String d() {
        return id;
    }

    public String e() {
        return quantity;
    }

    public String f() {
        return order;
    }

    public String g() {
        return line;
    }
}
