/*
 * Passes an empty data object and one holding a single service and entry to both validators
 * through their shared type n, and prints for each run either valid or the thrown class, message
 * and location.
 */
import es.zensavia.transport.ConfigValidator;
import es.zensavia.transport.EntryValidator;
import es.zensavia.transport.n;
import es.zensavia.transport.g.c;
import es.zensavia.transport.g.g;
import es.zensavia.transport.g.l;

import java.util.Set;

/** Plays the caller: runs both validators on an empty data object and on a filled one. */
public class Example {

    public static void main(final String[] args) {
        final l empty = new l(Set.of(), Set.of());
        final l filled = new l(Set.of(new g("1", "MAD", "BCN", "S1", "10.00", "", "5")),
                Set.of(new c("MAD", "28", "")));
        for (final n validator : new n[] {new ConfigValidator(), new EntryValidator()}) {
            run(validator, "empty", empty);
            run(validator, "filled", filled);
        }
    }

    private static void run(final n validator, final String label, final l data) {
        final String name = validator.getClass().getSimpleName() + " on " + label + " data: ";
        // Any Throwable is caught, errors included, so a failing run is printed and the loop still
        // reaches the remaining pairs.
        try {
            validator.validateWith(data);
            System.out.println(name + "valid");
        } catch (final Throwable t) {
            StackTraceElement at = null;
            for (final StackTraceElement frame : t.getStackTrace()) {
                // Stack frames run from the throw outward, and the null test keeps the first
                // match, so the innermost es.zensavia frame is printed; if no frame matches, null
                // is printed.
                if (at == null && frame.getClassName().startsWith("es.zensavia.")) {
                    at = frame;
                }
            }
            System.out.println(name + t.getClass().getName() + " [" + t.getMessage() + "] at " + at);
        }
    }
}
