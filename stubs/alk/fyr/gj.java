/*
 * Stand-in for the outside stream wrapper alk.fyr.gj, which cannot be had here.
 * It passes the wrapped stream's bytes through unchanged and decodes nothing.
 */
package alk.fyr;

import java.io.FilterInputStream;
import java.io.InputStream;

public class gj extends FilterInputStream {

    public gj(final InputStream in) {
        super(in);
    }
}
