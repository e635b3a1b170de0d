/*
 * Loads transport.properties from the classpath root once, during class initialisation, into the
 * single instance that a() returns; getString reads from it and gives null for every key when the
 * resource is absent.
 */
package es.zensavia.transport.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Configuración: las claves leídas una vez del recurso transport.properties del classpath, si lo hay.
 */
public class a {

    private static final a INSTANCE = new a();

    private final Properties properties = new Properties();

    private a() {
        try (InputStream in = a.class.getResourceAsStream("/transport.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A read failure escapes the static initialiser, so the first use of the class fails
            // with ExceptionInInitializerError.
            throw new UncheckedIOException(e);
        }
    }

    public static a a() {
        return INSTANCE;
    }

    public String getString(final String key) {
        return properties.getProperty(key);
    }
}
