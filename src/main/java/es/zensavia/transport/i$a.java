/*
 * Logs each schema warning with i.activeVersion(validator) as the message and lets validation go
 * on. Errors and fatal errors are rethrown unchanged, so the first one ends validation at the call
 * that triggered it.
 */
package es.zensavia.transport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Manejador de errores del esquema de {@link i}: registra los avisos con la versión activa
 * y lanza los errores.
 */
final class i$a implements ErrorHandler {
    private static final Logger LOG = LoggerFactory.getLogger(i$a.class);

    private final i validator;

    i$a(final i validator, final byte unused) {
        this.validator = validator;
    }

    @Override
    public void warning(final SAXParseException exception) {
        LOG.warn(i.activeVersion(validator), exception);
    }

    @Override
    public void error(final SAXParseException exception) throws SAXException {
        // Rethrowing here as well as in fatalError means recoverable schema violations also stop
        // validation rather than being gathered.
        throw exception;
    }

    @Override
    public void fatalError(final SAXParseException exception) throws SAXException {
        throw exception;
    }
}
