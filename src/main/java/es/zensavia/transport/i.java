/*
 * Validates XML against an XSD schema read from the classpath, either from a DOM Document or from
 * a raw byte stream read through StAX, and reports failures as exceptions. Each validation opens
 * the schema at the active path and builds a fresh factory, schema and validator. Document errors
 * become IllegalArgumentException; schema, parsing and I/O errors become RuntimeException. The
 * instance holds an active version/path pair and a pending pair, and a() copies the pending pair
 * over the active one. Every library call goes through private static wrappers that link a call
 * site on first use and cache it in Linkage.cells.
 */
package es.zensavia.transport;

import alk.fyr.gj;

import es.zensavia.transport.g.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Valida documentos XML contra el esquema XSD activo.
 * Mantiene la versión activa y la nueva versión a la que se puede promocionar.
 */
public class i {
    private static final Logger LOG = LoggerFactory.getLogger(i.class);
    public static long a_2 = 120L;
    private String version = o$c.K("");
    /**
     * Field initializers run in text order, so this reads the value already assigned to version
     * above; moving this line above version would build the path from null.
     */
    private String schemaPath = toText(append(append2(new StringBuilder(), version), o$c.K("")));
    /**
     * This is the pending version: it stays apart from version until a() promotes it, and
     * a(Document) compares the two on every call.
     */
    private String newVersion = o$c.K("");
    /**
     * This is built from newVersion the same way schemaPath is built from version, and it depends
     * on newVersion being declared first for the same reason.
     */
    private String newSchemaPath = toText2(append3(append4(new StringBuilder(), newVersion), o$c.K("")));



    /**
     * Valida el {@link Document} proporcionado contra el esquema activo.
     * Si la versión activa difiere de la nueva, comprueba además que el documento tenga
     * un único elemento cuyo contenido coincida con el valor configurado.
     */
    public final void a(Document document) throws IllegalArgumentException, IOException {
        // The schema is reopened from schemaPath on every call, so a call made after a() reads the
        // promoted schema without any other reset.
        InputStream xsdStream = openResource(a.class, this.schemaPath);
        // A new handler is made per call and registered on the factory before newSchema, so it is
        // already in place while the schema is compiled.
        i$a errorHandler = new i$a(this, (byte) 0);
        
        // Closing the reader at the end of this block also closes xsdStream under it, so the
        // schema resource is released on both success and failure.
        try (InputStreamReader reader = new InputStreamReader(xsdStream, StandardCharsets.UTF_8)) {
            StreamSource xsdSource = new StreamSource(reader);
            DOMSource domSource = new DOMSource(document);

            // Nothing is cached between calls: the factory, the compiled schema and the validator
            // are rebuilt each time, and each call pays the schema compile cost.
            SchemaFactory schemaFactory = newSchemaFactory(n$o.A(""));
            setErrorHandler(schemaFactory, errorHandler);
            // A SAXException thrown here comes from the schema itself, not from the document, so
            // it skips the inner catch and the outer block turns it into a RuntimeException.
            Schema schema = newSchema(schemaFactory, xsdSource);
            Validator validator = newValidator(schema);

            try {
                // Only errors raised while checking the document reach this inner catch. The
                // IllegalArgumentException it throws is neither a SAXException nor an IOException,
                // so the outer catch lets it through to the caller unchanged.
                validate(validator, domSource);

                LOG.debug(n$o.A(""));
                
            } catch (final SAXException e) {
                LOG.error(n$o.A(""));
                throw new IllegalArgumentException(e);
            }
            
        } catch (SAXException | IOException e) {
            // This branch covers schema compile and read failures, so callers can tell a broken
            // schema (RuntimeException) from an invalid document (IllegalArgumentException).
            LOG.error(n$o.A(""));
            throw new RuntimeException(e);
        }
        
        // When isSame reports the active and pending versions as matching, validation ends here
        // and the element check below is skipped.
        if (isSame(this.version, this.newVersion)) {
            return;
        }

        // The configuration is fetched and read on every call, so any change in the value it
        // returns takes effect on the next validation.
        es.zensavia.transport.a.a configuration = es.zensavia.transport.a.a.a();
        final String dateFormat = configuration.getString(n$o.A(""));
        NodeList nodeList = document.getElementsByTagNameNS(n$o.A(""), n$o.A(""));
        int nodeListLength = nodeList.getLength();
        // Exactly one matching element is allowed. For example, a document with zero or two such
        // elements fails here, and the message ends with that count.
        if (nodeListLength != 1) {
            throw new IllegalArgumentException(toText3(append5(new StringBuilder(n$o.A("")), nodeListLength)));
        }

        final Node node = nodeList.item(0);
        final String nodeContent = node.getTextContent();
        // The null test runs first because || short-circuits, so matchesFormat never receives a
        // null. The message quotes both the element's text and the format it was checked against.
        if (nodeContent == null || !matchesFormat(nodeContent, dateFormat)) {
            throw new IllegalArgumentException(toText4(append6(append7(append8(append9(new StringBuilder(n$o.A("")), nodeContent), n$o.A("")), dateFormat), n$o.A(""))));
        }
    }

    /**
     * Valida un flujo de bytes de XML contra el esquema activo.
     */
    public final void a(final InputStream inputStream) throws IllegalArgumentException, IOException {
        // This follows the same schema setup as the Document variant, but it uses its own wrapper
        // call sites.
        InputStream xsdStream = openResource(a.class, this.schemaPath);
        i$a errorHandler = new i$a(this, (byte) 0);
        
        try (InputStreamReader reader = new InputStreamReader(xsdStream, StandardCharsets.UTF_8)) {
            final StreamSource xsdSource = new StreamSource(reader);

            SchemaFactory schemaFactory = newSchemaFactory2(n$o.A(""));
            setErrorHandler2(schemaFactory, errorHandler);
            Schema schema = newSchema2(schemaFactory, xsdSource);
            Validator validator = newValidator2(schema);

            XMLInputFactory xmlInputFactory = newInputFactory();
            // The property must be set before newStreamReader, because a StAX reader takes the
            // factory settings that exist when it is created. Set after that point, it would not
            // affect this reader.
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // The caller's inputStream is not in the try-with-resources, so this method never
            // closes it, and the caller keeps ownership.
            XMLStreamReader xmlStreamReader = newStreamReader(xmlInputFactory, inputStream);

            try {
                StAXSource staxSource = new StAXSource(xmlStreamReader);
                // The StAX source lets the validator pull events straight from the byte stream, so
                // no DOM tree is built for this input.
                validate2(validator, staxSource);
                LOG.debug(n$o.A(""));
            } catch (final SAXException e) {
                LOG.error(n$o.A(""));
                throw new IllegalArgumentException(e);
            }
        } catch (SAXException | XMLStreamException | IOException e) {
            LOG.error(n$o.A(""));
            throw new RuntimeException(e);
        }
    }

    /**
     * This promotes the pending pair. Both fields are copied together so the version and its
     * schema path stay matched, and a later a(Document) compares equal pairs.
     */
    public final void a() {
        this.version = this.newVersion;
        this.schemaPath = this.newSchemaPath;
    }

    /**
     * Carga las líneas de cada recurso de catálogo, indexadas por su nombre.
     */
    public static Map<String, List<String>> b() throws IOException {
        // Keys are resource names. A name that appears twice in resourceNames overwrites its
        // earlier entry, so the map can hold fewer keys than the array has entries.
        final Map<String, List<String>> resourceMap = new HashMap<>();
        for (final String resourceName : resourceNames) {
            // Each path is the shared prefix followed by the name, with no separator added between
            // them.
            final String resourcePath = toText5(append10(append11(new StringBuilder(), prefix), resourceName));
            // Each stream is closed before the next is opened. An IOException from any resource
            // aborts the loop and discards the partial map.
            try (InputStream inputStream = openResource(n.class, resourcePath)) {
                // Each resource is read whole as UTF-8 and split into lines, so it must fit in
                // memory.
                List<String> content = IOUtils.readLines(inputStream, StandardCharsets.UTF_8);
                resourceMap.put(resourceName, content);
            }
        }

        return resourceMap;
    }

    // Acceso a la versión activa desde otras clases del paquete
    static String activeVersion(i instance) {
        // This gives package code read access to the active version without a getter on the public
        // API.
        return instance.version;
    }

    /**
     * Abre un recurso del classpath relativo a la clase indicada y lo envuelve en {@link gj}.
     */
    static InputStream openResource(Class<? extends Object> sClass, String path) {
        // Every resource this class opens, whether schema or catalog, is taken from
        // getResourceStream and returned wrapped in gj.
        return new gj(getResourceStream(sClass, path));
    }

    /**
     * Prefijo común de las rutas de los recursos de catálogo.
     */
    private static String prefix = n$o.A("");
    /**
     * The array holds 70 entries, which b() reads in order; each is produced once, when the class
     * is initialized.
     */
    private static String[] resourceNames = {
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""),
        n$o.A(""), n$o.A(""), n$o.A(""), n$o.A(""), n$o.A("")
    };

    // <bootstrap methods>
    // Descifra clase, nombre y descriptor del destino a partir de la clave y los datos recibidos
    private static Object VS(Object lookup, Object keySource, Object type, Object encoded) {
        // VS turns a key and an encoded character sequence into a method handle, adapts it to the
        // requested type and returns it as a fixed call site.
        MethodHandle handle;
        try {
            char[] keyChars;
            try {
                // Both inputs may be given as char[] or as String. A failed cast drops to the
                // String branch, and any other type ends in BootstrapMethodError.
                keyChars = (char[]) keySource;
            } catch (Exception notChars) {
                keyChars = ((String) keySource).toCharArray();
            }
            int[] key = new int[4];
            // Each key int packs two characters with the later one in the high half. For example,
            // characters 0x0001 and 0x0002 give key[0] = 0x00020001. Fewer than 8 key characters
            // make this throw.
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];

            char[] data;
            try {
                // A char[] argument is changed in place by the loop below, while a String gives a
                // private copy through toCharArray.
                data = (char[]) encoded;
            } catch (Exception notChars) {
                data = ((String) encoded).toCharArray();
            }

            // The four states start at zero on every bootstrap call, so the result depends only on
            // the key and the data.
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int length = data.length;
            for (int index = 0; index < length; index++) {
                // Cada bloque de 8 caracteres renueva el estado del flujo de clave
                if (index % 8 == 0) {
                    // The states are not reset between blocks, so each block's key stream depends
                    // on all earlier rounds. There are 48 rounds per block, and each cycles
                    // through the four key ints by round % 4.
                    for (int round = 0; round <= 47; round++) {
                        // int arithmetic wraps at 32 bits, and the mixing depends on that overflow
                        // staying silent.
                        stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
                        stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
                        stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
                        stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
                    }
                }
                // The (char) cast keeps only the low 16 bits. So stateA >> 16 and stateC >> 16
                // supply their high halves, while stateB and stateD supply their low halves.
                // Positions 4 to 7 reuse the same four values as positions 0 to 3.
                switch (index % 8) {
                    case 0:
                        data[index] = (char) (stateA >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (stateB ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (stateC >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (stateD ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (stateA >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (stateB ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (stateC >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (stateD ^ data[index]);
                        break;
                    default:
                        break;
                }
            }

            // After the loop, data[0] selects the lookup kind, data[1] holds the owner-name length
            // L, and the owner class name fills positions 2 to L+1.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            int nameOffset = data[1] + 3;
            // For example, with L = 5 the owner takes positions 2 to 6, data[7] holds the
            // method-name length N, the name starts at 8, and the descriptor fills the rest after
            // 8 + N.
            int nameLength = data[data[1] + 2];
            int descriptorOffset = nameOffset + nameLength;
            String name = new String(data, nameOffset, nameLength);
            // The descriptor is resolved with this class's loader, so the types it names must be
            // visible to it.
            MethodType descriptor = MethodType.fromMethodDescriptorString(
                    new String(data, descriptorOffset, data.length - descriptorOffset), i.class.getClassLoader());
            MethodHandle target;
            // 0xB8 (invokestatic) indica un destino estático; el resto se resuelve como virtual
            switch (data[0]) {
                case '\u00b8':
                    target = ((MethodHandles.Lookup) lookup).findStatic(owner, name, descriptor);
                    break;
                default:
                    target = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, descriptor);
                    break;
            }
            // asType adapts the found target to the call site's requested type, which the wrappers
            // declare with Object parameters. An incompatible target fails here.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            // Every failure in the block, whether a bad key, a missing class or a failed lookup,
            // becomes a BootstrapMethodError that keeps no cause.
            throw new BootstrapMethodError();
        }
        // The target of a ConstantCallSite can never change, so each wrapper keeps the handle
        // linked on its first call.
        return new ConstantCallSite(handle);
    }

    /**
     * All wrappers share this shape. They read their own cell and, when it is empty, link a call
     * site through the bootstrap handle. The call site or the LinkageError is stored for good, and
     * the target is then invoked.
     */
    private static String toText(Object p0) {
        // The index is unique to this wrapper. Reusing an index would hand another wrapper's call
        // site, with a different type, to this one.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Racing threads may both link a site, but keep stores only the first and returns
                // it, so every caller uses the same call site.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // A linking failure is stored as well, so later calls rethrow the same error
                // instead of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact takes its expected type from the static argument types and the cast,
            // here (Object)String, which must equal textType(). Changing the cast or p0's declared
            // type would throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            // Exceptions from the target, checked ones included, are rethrown as they are through
            // pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the one bootstrap handle shared by every wrapper, and it is resolved on the
     * first call of any of them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle is looked up as a static method of this class whose type is
                // bootstrapType(), the same shape as VS's signature.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(i.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError so that it
                // can be stored in the cell like other linkage failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() throws the stored error if the lookup failed, so callers never receive a null
        // handle.
        return (MethodHandle) linked.get();
    }

    /**
     * The shape is four Object parameters and an Object result. Site() invokes the handle with
     * lookup, name, type and data in that order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This type must match each String-returning wrapper's invokeExact call: one Object in and a
     * String out.
     */
    private static MethodType textType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static StringBuilder append(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // The (StringBuilder) cast fixes the return type that invokeExact expects, which must
            // equal appendType()'s result.
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Most two-argument wrappers that return StringBuilder share this type, so their casts and
     * parameter types must stay (Object, Object) to StringBuilder.
     */
    private static MethodType appendType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * append2 has the same type as append but its own cell, 3, so each wrapper is linked and
     * cached on its own.
     */
    private static StringBuilder append2(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toText2(Object p0) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append3(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append4(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Because no cast is used, invokeExact expects a void return, which matches voidType(); adding
     * a cast here would change that expected type.
     */
    private static void setErrorHandler(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * This is shared by all four void wrappers, each of which passes two Object arguments.
     */
    private static MethodType voidType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The result is cast to SchemaFactory, which must equal the return type given by
     * schemaFactoryType().
     */
    private static SchemaFactory newSchemaFactory(Object p0) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", schemaFactoryType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (SchemaFactory) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType schemaFactoryType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(SchemaFactory.class, parameters);
    }

    private static Validator newValidator(Object p0) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", validatorType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Validator) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType validatorType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Validator.class, parameters);
    }

    /**
     * The throws clause lets the callers' SAXException catch compile, while pass rethrows the
     * actual exception from the target unchanged.
     */
    private static Schema newSchema(Object p0, Object p1) throws SAXException {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", schemaType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (Schema) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType schemaType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Schema.class, parameters);
    }

    /**
     * This declares both checked exceptions that the validation target may throw, so that
     * a(Document) can catch them.
     */
    private static void validate(Object p0, Object p1) throws SAXException, IOException {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The primitive (boolean) cast is required. Casting to Boolean would give a boxed return type
     * that fails the exact type check against booleanType().
     */
    private static boolean isSame(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * This is used only to build the count message in a(Document), in its own cell, 17.
     */
    private static String toText3(Object p0) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The int parameter is kept primitive so the call type matches appendIntType(); declaring it
     * as Object would break invokeExact.
     */
    private static StringBuilder append5(Object p0, int p1) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The second parameter is int, unlike appendType(), so that a count can be passed without
     * boxing.
     */
    private static MethodType appendIntType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Shares booleanType() with isSame but is linked in its own cell, 19.
     */
    private static boolean matchesFormat(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toText4(Object p0) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append6(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append7(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append8(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append9(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The InputStream variant uses its own cells, 25 to 31, so it never shares linked sites with
     * the Document variant.
     */
    private static void setErrorHandler2(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static SchemaFactory newSchemaFactory2(Object p0) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", schemaFactoryType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (SchemaFactory) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Validator newValidator2(Object p0) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", validatorType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (Validator) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Schema newSchema2(Object p0, Object p1) throws SAXException {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", schemaType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (Schema) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * XMLStreamException is declared here so that the multi-catch in a(InputStream) can catch it.
     */
    private static XMLStreamReader newStreamReader(Object p0, Object p1) throws XMLStreamException {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", streamReaderType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (XMLStreamReader) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType streamReaderType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(XMLStreamReader.class, parameters);
    }

    /**
     * This is the one wrapper with no arguments, so invokeExact() is called empty to match
     * inputFactoryType().
     */
    private static XMLInputFactory newInputFactory() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", inputFactoryType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (XMLInputFactory) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType inputFactoryType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(XMLInputFactory.class, parameters);
    }

    private static void validate2(Object p0, Object p1) throws SAXException, IOException {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * This is used only by b() to finish each resource path, and it follows toText's linking
     * pattern in cell 36.
     */
    private static String toText5(Object p0) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append10(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append11(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * This is called by openResource with the class and path, and it returns the raw stream that
     * openResource then wraps.
     */
    private static InputStream getResourceStream(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resourceStreamType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Its two Object parameters take the class and the path that openResource passes through.
     */
    private static MethodType resourceStreamType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    // Enlace perezoso de cada punto de llamada, guardando el resultado o el error de enlace
    private static final class Linkage {
        /**
         * The fixed capacity of 40 bounds the cell indices to 0 to 39; any higher index throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(40);
        final Object value;
        final LinkageError error;

        /**
         * Each entry carries either a linked value or the error from linking. get() checks the
         * error first.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell. A losing thread's result is dropped, and the
            // value already stored is returned.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The same error instance is rethrown on every call, so a site that failed to link
                // stays failed for the life of the class.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are passed to the bootstrap as given: lookup, name, method type
                // and data.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the method type requested by the wrapper. A site whose target
                // differs from it is rejected before it can be cached.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors such as BootstrapMethodError from VS pass through as they are, while
                // other throwables get wrapped.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned directly instead of being
            // wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default. It is replaced when the exception type
            // has a closer match among the checks below.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's own cause when there is one, or else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets a checked throwable leave without being declared. The method
         * never returns, and its RuntimeException return type only lets callers write throw
         * pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
// </bootstrap methods>
}
