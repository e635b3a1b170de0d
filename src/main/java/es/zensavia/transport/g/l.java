/*
 * Keeps the two sets exactly as passed, null included, and returns the same references from k()
 * and j().
 */
package es.zensavia.transport.g;

import java.util.Set;

/**
 * Objeto de datos que reciben los validadores: sus servicios y sus entradas.
 */
public class l {

    private final Set<g> services;
    private final Set<c> entries;

    public l(final Set<g> services, final Set<c> entries) {
        this.services = services;
        this.entries = entries;
    }

    public Set<g> k() {
        return services;
    }

    public Set<c> j() {
        return entries;
    }
}
