/*
 * Checks that each validator, called through the shared type n, throws IllegalArgumentException
 * both when the set it checks is null and when it is empty. The other set is always an empty set,
 * so only the set under test varies.
 */
package es.zensavia.transport;

import static org.junit.jupiter.api.Assertions.assertThrows;

import es.zensavia.transport.g.l;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ValidatorsTest {

    @Test
    void configValidatorRefusesMissingOrEmptyServices() {
        final n validator = new ConfigValidator();
        assertThrows(IllegalArgumentException.class, () -> validator.validateWith(new l(null, Set.of())));
        assertThrows(IllegalArgumentException.class, () -> validator.validateWith(new l(Set.of(), Set.of())));
    }

    @Test
    void entryValidatorRefusesMissingOrEmptyEntries() {
        final n validator = new EntryValidator();
        assertThrows(IllegalArgumentException.class, () -> validator.validateWith(new l(Set.of(), null)));
        assertThrows(IllegalArgumentException.class, () -> validator.validateWith(new l(Set.of(), Set.of())));
    }
}
