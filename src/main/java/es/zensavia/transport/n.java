/*
 * Static checks used around XML documents and codes. validateSchema checks a DOM Document against
 * one of two schema resources. checkDuplicates rejects repeated attribute values. checkMod10 and
 * checkMod11 test check digits, parseDecimal reads two-decimal amounts and loadResources reads
 * text resources into a map. Nearly every library call goes through a private wrapper: on first
 * use it links a call site through bootstrap, caches the result or the LinkageError in a fixed
 * slot of Linkage.cells, and then calls the site with invokeExact. bootstrap decodes the owner
 * class, member name and descriptor of each target from its data argument. Subclasses supply
 * validateWith.
 */
package es.zensavia.transport;

import alk.fyr.gj;

import es.zensavia.transport.g.a;
import es.zensavia.transport.g.l;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Validador de datos contra un contrato XML (XSD).
 */
public abstract class n {

    private static final Logger logger = LoggerFactory.getLogger(n.class);

    /**
     * Schema resource used when validateSchema is called with alt false. It is opened relative to
     * class a, not to this class.
     */
    private static String schemaPath = n$o.A("");
    /**
     * Schema resource used when validateSchema is called with alt true.
     */
    private static String altSchemaPath = n$o.A("");
    /**
     * Prepended to each entry of resourceNames to build the path that loadResources opens.
     */
    private static String resourcePrefix = n$o.A("");
    /**
     * One map entry per element is produced by loadResources, keyed by the element itself rather
     * than by the prefixed path.
     */
    private static String[] resourceNames = {n$o.A("")};

	/**
	 * The only abstract member. The static checks and the final checkMod methods below need
	 * nothing from it.
	 */
	public abstract void validateWith(l data);

	/**
	 * Loads and compiles the schema again on every call, so changes to the resource are seen
	 * without a restart, at the cost of parsing it each time. A document that breaks the schema
	 * surfaces as IllegalArgumentException; failures to read or compile the schema surface as
	 * RuntimeException.
	 */
	public static void validateSchema(final Document doc, final boolean alt) throws IllegalArgumentException {
        final String path = alt ? altSchemaPath : schemaPath;
        // The reader is closed by try-with-resources, which also closes the stream that
        // openResource returns. Its charset name comes from the decoded constant.
        try (final var schemaReader = new InputStreamReader(openResource(a.class, path), n$o.A(""))) {
            final var source = new StreamSource(schemaReader);
            final var validSource = new DOMSource(doc);
            // Order matters: the factory is built first, then the schema from the reader's source,
            // then a validator bound to that schema. Nothing is cached between calls.
            final var validator = newValidator(newSchema(newSchemaFactory(n$o.A("")), source));
            // This inner try only separates validation errors from setup errors. Its
            // IllegalArgumentException is neither a SAXException nor an IOException, so the outer
            // catch lets it pass.
            try {
                validate(validator, validSource);
                logger.debug(n$o.A(""));
            } catch (SAXException ex) {
                logger.error(n$o.A(""));
                throw new IllegalArgumentException(ex);
            }
        } catch (SAXException | IOException ex) {
            logger.error(n$o.A(""));
            throw new RuntimeException(ex);
        }
    }

    /**
     * A value is accepted the first time it is seen. A repeat is accepted only if isAllowedA or
     * isAllowedB returns true for it, and then it is just logged. Otherwise the first disallowed
     * repeat stops the scan with IllegalArgumentException, and later elements are not checked.
     */
    public static void checkDuplicates(final Document doc) throws IllegalArgumentException {
        final Set<String> detalles = new HashSet<>();
        // getElementsByTagName searches the whole document in document order, so repeats are found
        // across the tree and not only among siblings.
        final NodeList nodes = doc.getElementsByTagName(o$c.K(""));
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element node = (Element) nodes.item(i);
            // Under DOM, getAttribute returns an empty string when the attribute is absent. Two
            // elements that both lack it therefore count as duplicates of each other.
            final String attr = node.getAttribute(o$c.K(""));
            if (!detalles.contains(attr)) {
                detalles.add(attr);
            } else if (!isAllowedA(attr, o$c.K("")) && !isAllowedB(attr, o$c.K(""))) {
                // The helpers nest, so the innermost call runs first. The builder seeded with a
                // prefix constant gets the value, then the second constant, and exceptionMessage
                // turns the builder into the text.
                throw new IllegalArgumentException(exceptionMessage(appendFirst(appendSecond(new StringBuilder(o$c.K("")), attr), o$c.K(""))));
            } else {
                // Same nesting as the exception text, built from separate constants and helpers,
                // and logged only at debug level.
                logger.debug(debugText(appendThird(appendFourth(new StringBuilder(o$c.K("")), attr), o$c.K(""))));
            }
        }
    }

	/**
	 * Weighted mod-10 test. Index 0 holds the check digit. For the digits read at indexes 1 and
	 * up, odd indexes count three times and even indexes once. The expected check digit is 10
	 * minus the sum mod 10, or 0 when that remainder is 0.
	 */
	public final boolean checkMod10(final String loadCode) {
        // The code is passed through a StringBuilder and the two helpers before any digit is read.
        // All index positions below refer to that result, not necessarily to loadCode as given.
        final String loadCodeStr = toStringOf(newBuilder(new StringBuilder(loadCode)));
        // digitOf throws IllegalArgumentException for a char its isDigit helper rejects, so a
        // non-digit anywhere makes this method throw instead of returning false.
        final int checkDigit = digitOf(charAt(loadCodeStr, 0));
        int suma = 0;
        for (int i = 1; i < lengthOf(loadCodeStr); i++) {
            final int digit = digitOf(charAt2(loadCodeStr, i));
            // Worked example with digits 6,1,2,3 read at indexes 0 to 3: index 1 gives 1*3=3,
            // index 2 gives 2, index 3 gives 3*3=9, so the sum is 14.
            suma += i % 2 == 0 ? digit : digit * 3;
        }
        final int digit = suma % 10;
        // Continuing the example: 14 % 10 = 4, and 10 - 4 = 6, which equals the digit at index 0,
        // so the result is true. A remainder of 0 maps to 0 rather than 10.
        return checkDigit == (digit == 0 ? 0 : 10 - digit);
    }

	/**
	 * Weighted mod-11 test whose shape depends on length. A 10-character code has one check digit
	 * in its last position. Any other length is treated as having two check digits in its last two
	 * positions, each compared with a weighted sum from its own weight array.
	 */
	public final boolean checkMod11(final String loadCode) {
        final int[] addrWeights = {};
        final int[] cityWeights = {};
        final int[] stateWeights = {};
        final int len = lengthOf2(loadCode);
        // Only a length of exactly 10 selects the single-digit form; shorter and longer codes both
        // fall to the two-digit form.
        if (len == 10) {
            final int checkDigit = digitOf(charAt3(loadCode, len - 1));
            return checkDigit == checkDigit(loadCode, addrWeights);
        } else {
            // In the two-digit form the last digit goes to stateDigit and the one before it to
            // cityDigit. Both comparisons must hold, and && skips the second checkDigit call when
            // the first one fails.
            final int stateDigit = digitOf(charAt4(loadCode, len - 1));
            final int cityDigit = digitOf(charAt5(loadCode, len - 2));
            return cityDigit == checkDigit(loadCode, stateWeights) && stateDigit == checkDigit(loadCode, cityWeights);
        }
    }

    /**
     * Multiplies the digits read at indexes 0 to weights.length-1 by the matching weights and
     * reduces the sum mod 11. Only as many leading characters as there are weights are read, so
     * the value must be at least that long.
     */
    private int checkDigit(final String value, final int[] weights) {
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += digitOf(charAt6(value, i)) * weights[i];
        }
        final int mod = sum % 11;
        // A remainder of 10 cannot fit in one digit and is mapped to 0. For example, weights {2,3}
        // on digits 5,4 give 10+12=22, so mod 11 is 0, while a sum of 21 gives 10, which is also
        // reported as 0.
        return mod == 10 ? 0 : mod;
    }

    /**
     * Converts one char to its numeric value. Only a char that the isDigit helper accepts reaches
     * digitValue, which is called with radix 10; any other char throws IllegalArgumentException
     * with a constant message.
     */
    private static int digitOf(final char c) {
        if (!isDigit(c)) {
            throw new IllegalArgumentException(o$c.K(""));
        }
        return digitValue(c, 10);
    }

    /**
     * Builds a new format on each call, so no format state is shared between threads. The pattern
     * comes from a decoded constant, and the separator and parse flags are set on this one
     * instance before parsing.
     */
    public static BigDecimal parseDecimal(final String value) throws ParseException {
        final var df = new DecimalFormat(o$c.K(""));
        final var dfs = new DecimalFormatSymbols();
        // The symbols object is configured first and then installed by setSymbols. Changing it
        // after setSymbols would not be guaranteed to reach the format.
        setDecimalSeparator(dfs, '.');

        setSymbols(df, dfs);
        setParseBigDecimal(df, true);
        setParseIntegerOnly(df, false);
        setMinimumFractionDigits(df, 2);
        setMaximumFractionDigits(df, 2);

        // The cast relies on the big-decimal flag set above. A value the format cannot parse
        // surfaces as ParseException, which the parse helper passes through unchanged.
        return (BigDecimal) parseNumber(df, value);
    }

    /**
     * Reads each named resource fully as UTF-8 lines, in array order. An IOException from any
     * resource abandons the whole map. A repeated name in resourceNames overwrites the earlier
     * entry with the same content.
     */
    public static Map<String, List<String>> loadResources() throws IOException {
        final var resourcesAsLists = new HashMap<String, List<String>>();
        for (final String res : resourceNames) {
            // The path is built as an empty builder, then the prefix, then the name, innermost
            // call first. Each stream is closed before the next resource is opened.
            try (final var in = openResource(n.class, toStringOf2(appendFifth(appendSixth(new StringBuilder(), resourcePrefix), res)))) {
                final var lines = IOUtils.readLines(in, StandardCharsets.UTF_8);
                // The key is the bare name, so callers look entries up without the prefix.
                resourcesAsLists.put(res, lines);
            }
        }

        return resourcesAsLists;
    }

    /**
     * Returns the getResourceStream result wrapped in a gj instance. Callers own the returned
     * stream and close it in try-with-resources.
     */
    static InputStream openResource(Class<?>  classx, String file) {
        return new gj(getResourceStream(classx, file));
    }

    /**
     * Resuelve un punto de llamada dinámico a partir de sus datos cifrados.
     * Los datos descifrados contienen el tipo de acceso, la clase, el nombre
     * del método y su descriptor.
     */
    private static Object bootstrap(Object lookup, Object name, Object type, Object data) {
        MethodHandle handle;
        try {
            char[] keyChars;
            // The nested try accepts the name either as a char array or as a String. A failed cast
            // falls back to toCharArray.
            try {
                keyChars = (char[]) name;
            } catch (Exception e) {
                keyChars = ((String) name).toCharArray();
            }
            // The first eight chars form four 32-bit key words, each from a pair with the
            // odd-index char in the high 16 bits. For example, chars 0x0001 and 0x0002 at indexes
            // 0 and 1 give key[0] = 0x00020001. A name shorter than eight chars throws here and
            // ends as BootstrapMethodError.
            final int[] key = new int[4];
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];

            // When data arrives as a char array it is decoded in place; a String is first copied
            // by toCharArray.
            char[] chars;
            try {
                chars = (char[]) data;
            } catch (Exception e) {
                chars = ((String) data).toCharArray();
            }

            // The four state words start at zero on every call, so the same name and data always
            // decode to the same text.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            for (int i = 0; i < chars.length; i++) {
                // Every 8 chars the state is stirred for 48 more rounds, continuing from the state
                // left by the previous block. Round r adds key[r % 4] + r, so all four key words
                // feed every block.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Within a block of 8, positions 0 and 4 take the high 16 bits of state0,
                // positions 2 and 6 the high bits of state2, positions 1 and 5 the low 16 bits of
                // state1 and positions 3 and 7 the low bits of state3. The (char) cast keeps only
                // the low 16 bits.
                switch (i % 8) {
                    case 0:
                    case 4:
                        chars[i] = (char) (state0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                    case 5:
                        chars[i] = (char) (state1 ^ chars[i]);
                        break;
                    case 2:
                    case 6:
                        chars[i] = (char) (state2 >> 16 ^ chars[i]);
                        break;
                    case 3:
                    case 7:
                        chars[i] = (char) (state3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }

            // Decoded layout: char 0 selects the kind of lookup and char 1 holds the owner name
            // length. The owner name follows from index 2, then a char with the member name
            // length, then the member name, and the method descriptor fills the rest.
            final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            final int nameStart = chars[1] + 3;
            final int nameLength = chars[chars[1] + 2];
            // Worked layout: with chars[1] = 5 the owner name takes indexes 2 to 6 and its length
            // char sits at 7. If that length is 3, the member name is at 8 to 10 and the
            // descriptor starts at 5 + 3 + 3 = 11.
            final int descriptorStart = chars[1] + chars[chars[1] + 2] + 3;
            final String memberName = new String(chars, nameStart, nameLength);
            // The descriptor is resolved against this class's loader, so any types it names must
            // be visible to that loader.
            final MethodType memberType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart), n.class.getClassLoader());
            final MethodHandle target;
            switch (chars[0]) {
                // 0xB8 es el código de operación invokestatic
                case '\u00b8':
                    target = ((MethodHandles.Lookup) lookup).findStatic(owner, memberName, memberType);
                    break;
                default:
                    // Any kind code other than the static one is looked up as a virtual method, so
                    // the receiver becomes the first parameter of the handle.
                    target = ((MethodHandles.Lookup) lookup).findVirtual(owner, memberName, memberType);
                    break;
            }
            // asType adapts the found handle to the wrapper's declared site type, for example from
            // a typed receiver to Object, so that invokeExact in the wrappers matches.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            // Every failure, from a bad cast or short key to a missing class or member, is
            // reported the same way, as a BootstrapMethodError without a cause.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target once, so each wrapper resolves its member at most
        // once per cached cell.
        return new ConstantCallSite(handle);
    }

    /**
     * Cell 0 wrapper with site type (Object) returning Validator. It serves as the template for
     * all wrappers below: resolve lazily, cache the outcome, then call exactly.
     */
    private static Validator newValidator(java.lang.Object arg0) {
        // A null slot means the site was never resolved. Two threads may both resolve it, but keep
        // stores only the first outcome and both continue with it.
        n.Linkage linkage = n.Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments of site are the lookup, a name, the site type and the encoded
                // data, which is the order bootstrap expects as lookup, name, type and data.
                linkage = n.Linkage.keep(0, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType1(), ""), null);
            } catch (LinkageError e) {
                // A link failure is cached as well, so every later call rethrows the same
                // LinkageError from get() without trying to link again.
                linkage = n.Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static call shape to match the site type exactly: one Object
        // argument and a Validator cast. Changing the parameter or the cast without changing
        // siteType1 breaks the call with WrongMethodTypeException.
        try {
            return (Validator) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Aporta el manejador del método de arranque.
     */
    private static MethodHandle bootstrapHandle() {
        n.Linkage linkage = n.Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Cell 1 holds the handle to bootstrap itself, found through siteType0's
                // four-Object signature. Every other wrapper fetches it here before linking its
                // own site.
                linkage = n.Linkage.keep(1,
                        MethodHandles.lookup().findStatic(n.class, "", siteType0()), null);
            } catch (ReflectiveOperationException rt) {
                // Reflective failures are turned into matching LinkageErrors by failure, so the
                // cache only ever stores LinkageError.
                linkage = n.Linkage.keep(1, null, n.Linkage.failure(rt));
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches bootstrap's parameters and return type. Changing bootstrap's signature requires
     * changing this too, or the findStatic lookup fails.
     */
    private static MethodType siteType0() {
        return MethodType.methodType(Object.class, new Class<?>[]{ Object.class, Object.class, Object.class, Object.class });
    }

    /**
     * Site type for newValidator. site() compares the linked target's type against this value and
     * throws WrongMethodTypeException on a mismatch.
     */
    private static MethodType siteType1() {
        return MethodType.methodType(Validator.class, new Class<?>[]{ Object.class });
    }

    /**
     * Cell 2 wrapper taking the factory and the schema source. validateSchema depends on a
     * SAXException thrown by the target reaching it unchanged.
     */
    private static Schema newSchema(java.lang.Object arg0, java.lang.Object arg1) throws SAXException {
        n.Linkage linkage = n.Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(2, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType2(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(2, null, e);
            }
        }
        try {
            return (Schema) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Site type for newSchema: two Object arguments returning Schema.
     */
    private static MethodType siteType2() {
        return MethodType.methodType(Schema.class, new Class<?>[]{ Object.class, Object.class });
    }

    /**
     * Cell 3 wrapper that takes the schema language constant and returns a SchemaFactory.
     */
    private static SchemaFactory newSchemaFactory(java.lang.Object arg0) {
        n.Linkage linkage = n.Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(3, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType3(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(3, null, e);
            }
        }
        try {
            return (SchemaFactory) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType3() {
        return MethodType.methodType(SchemaFactory.class, new Class<?>[]{ Object.class });
    }

    /**
     * Cell 4 wrapper with no result, taking the validator and the DOM source. Both SAXException
     * and IOException from the target pass through to validateSchema.
     */
    private static void validate(java.lang.Object arg0, java.lang.Object arg1) throws SAXException, IOException {
        n.Linkage linkage = n.Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(4, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType4(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(4, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared by validate and setSymbols: two Object arguments and a void result.
     */
    private static MethodType siteType4() {
        return MethodType.methodType(void.class, new Class<?>[]{ Object.class, Object.class });
    }

    /**
     * Cell 9 wrapper taking the repeated value and a constant and returning a boolean.
     * checkDuplicates treats true as permission for the repeat.
     */
    private static boolean isAllowedA(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(9, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType6(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(9, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared by isAllowedA and isAllowedB. Each keeps its own cell, so the two sites can resolve
     * to different members with the same shape.
     */
    private static MethodType siteType6() {
        return MethodType.methodType(boolean.class, new Class<?>[]{ Object.class, Object.class });
    }

    /**
     * Cell 10 wrapper, the second permission test in checkDuplicates. It is called only when
     * isAllowedA returned false.
     */
    private static boolean isAllowedB(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(10, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType6(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(10, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 11 wrapper that turns the assembled builder into the exception text for
     * checkDuplicates.
     */
    private static String exceptionMessage(java.lang.Object arg0) {
        n.Linkage linkage = n.Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(11, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType7(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared by every wrapper taking one Object and returning String: exceptionMessage, debugText,
     * toStringOf and toStringOf2.
     */
    private static MethodType siteType7() {
        return MethodType.methodType(String.class, new Class<?>[]{ Object.class });
    }

    /**
     * Cell 12 wrapper taking a builder and a value and returning a StringBuilder. It is the outer
     * step of the exception text.
     */
    private static StringBuilder appendFirst(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(12, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType8(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(12, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared by the six builder-and-value wrappers that return StringBuilder, each in its own
     * cell.
     */
    private static MethodType siteType8() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{ Object.class, Object.class });
    }

    /**
     * Cell 13 wrapper, the inner step of the exception text, which receives the repeated value.
     */
    private static StringBuilder appendSecond(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(13, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType8(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(13, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 14 wrapper producing the debug line that checkDuplicates logs for an allowed repeat.
     */
    private static String debugText(java.lang.Object arg0) {
        n.Linkage linkage = n.Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(14, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType7(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 15 wrapper, the outer step of the debug text.
     */
    private static StringBuilder appendThird(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(15, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType8(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(15, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 16 wrapper, the inner step of the debug text, which receives the repeated value.
     */
    private static StringBuilder appendFourth(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(16, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType8(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(16, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 17 wrapper that checkMod10 uses to read index 0, the check digit.
     */
    private static char charAt(java.lang.Object arg0, int arg1) {
        n.Linkage linkage = n.Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(17, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType9(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(17, null, e);
            }
        }
        try {
            return (char) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared by the six char-reading wrappers: an Object plus a primitive int index, returning a
     * primitive char. Boxing these types would break invokeExact.
     */
    private static MethodType siteType9() {
        return MethodType.methodType(char.class, new Class<?>[]{ Object.class, int.class });
    }

    /**
     * Cell 18 wrapper that turns the builder in checkMod10 back into a String.
     */
    private static String toStringOf(java.lang.Object arg0) {
        n.Linkage linkage = n.Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(18, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType7(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 19 wrapper that checkMod10 applies to the new builder before anything is read.
     */
    private static StringBuilder newBuilder(java.lang.Object arg0) {
        n.Linkage linkage = n.Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(19, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType10(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(19, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType10() {
        return MethodType.methodType(StringBuilder.class, new Class<?>[]{ Object.class });
    }

    /**
     * Cell 20 wrapper giving the loop bound in checkMod10. It is evaluated again on every
     * iteration.
     */
    private static int lengthOf(java.lang.Object arg0) {
        n.Linkage linkage = n.Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(20, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType11(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(20, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType11() {
        return MethodType.methodType(int.class, new Class<?>[]{ Object.class });
    }

    /**
     * Cell 21 wrapper that reads the digits at indexes 1 and up in checkMod10.
     */
    private static char charAt2(java.lang.Object arg0, int arg1) {
        n.Linkage linkage = n.Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(21, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType9(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(21, null, e);
            }
        }
        try {
            return (char) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 22 wrapper giving the length that selects the form used by checkMod11.
     */
    private static int lengthOf2(java.lang.Object arg0) {
        n.Linkage linkage = n.Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(22, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType11(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(22, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 23 wrapper that reads the last position in the 10-character form of checkMod11.
     */
    private static char charAt3(java.lang.Object arg0, int arg1) {
        n.Linkage linkage = n.Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(23, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType9(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(23, null, e);
            }
        }
        try {
            return (char) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 24 wrapper that reads the last position in the two-digit form of checkMod11.
     */
    private static char charAt4(java.lang.Object arg0, int arg1) {
        n.Linkage linkage = n.Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(24, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType9(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(24, null, e);
            }
        }
        try {
            return (char) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 25 wrapper that reads the second-to-last position in the two-digit form of checkMod11.
     */
    private static char charAt5(java.lang.Object arg0, int arg1) {
        n.Linkage linkage = n.Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(25, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType9(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(25, null, e);
            }
        }
        try {
            return (char) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 26 wrapper used inside checkDigit for each weighted position.
     */
    private static char charAt6(java.lang.Object arg0, int arg1) {
        n.Linkage linkage = n.Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(26, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType9(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(26, null, e);
            }
        }
        try {
            return (char) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 27 wrapper that gates digitOf. Its site type takes a primitive char.
     */
    private static boolean isDigit(char arg0) {
        n.Linkage linkage = n.Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(27, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType12(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(27, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType12() {
        return MethodType.methodType(boolean.class, new Class<?>[]{ char.class });
    }

    /**
     * Cell 28 wrapper taking a char and a radix and returning an int. digitOf passes 10 as the
     * radix.
     */
    private static int digitValue(char arg0, int arg1) {
        n.Linkage linkage = n.Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(28, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType13(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(28, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType13() {
        return MethodType.methodType(int.class, new Class<?>[]{ char.class, int.class });
    }

    /**
     * Cell 29 wrapper that receives the symbols object and the separator char in parseDecimal.
     */
    private static void setDecimalSeparator(java.lang.Object arg0, char arg1) {
        n.Linkage linkage = n.Linkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(29, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType14(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(29, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Object plus primitive char with a void result. It is currently used only by
     * setDecimalSeparator.
     */
    private static MethodType siteType14() {
        return MethodType.methodType(void.class, new Class<?>[]{ Object.class, char.class });
    }

    /**
     * Cell 30 wrapper that installs the configured symbols on the format, reusing the void
     * two-Object site type.
     */
    private static void setSymbols(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(30, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType4(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(30, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 31 wrapper that sets the flag the BigDecimal cast in parseDecimal depends on.
     */
    private static void setParseBigDecimal(java.lang.Object arg0, boolean arg1) {
        n.Linkage linkage = n.Linkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(31, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType15(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(31, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared by the two boolean-flag setters: Object plus primitive boolean, void result.
     */
    private static MethodType siteType15() {
        return MethodType.methodType(void.class, new Class<?>[]{ Object.class, boolean.class });
    }

    /**
     * Cell 32 wrapper. parseDecimal passes false so that a fractional part is kept when parsing.
     */
    private static void setParseIntegerOnly(java.lang.Object arg0, boolean arg1) {
        n.Linkage linkage = n.Linkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(32, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType15(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(32, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 33 wrapper. parseDecimal passes 2 as the minimum number of fraction digits.
     */
    private static void setMinimumFractionDigits(java.lang.Object arg0, int arg1) {
        n.Linkage linkage = n.Linkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(33, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType16(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(33, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared by the two fraction-digit setters: Object plus primitive int, void result.
     */
    private static MethodType siteType16() {
        return MethodType.methodType(void.class, new Class<?>[]{ Object.class, int.class });
    }

    /**
     * Cell 34 wrapper. parseDecimal passes 2 as the maximum number of fraction digits.
     */
    private static void setMaximumFractionDigits(java.lang.Object arg0, int arg1) {
        n.Linkage linkage = n.Linkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(34, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType16(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(34, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 35 wrapper returning a Number. A ParseException from the target reaches parseDecimal's
     * callers unchanged through pass.
     */
    private static Number parseNumber(java.lang.Object arg0, java.lang.Object arg1) throws ParseException {
        n.Linkage linkage = n.Linkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(35, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType17(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(35, null, e);
            }
        }
        try {
            return (Number) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType17() {
        return MethodType.methodType(Number.class, new Class<?>[]{ Object.class, Object.class });
    }

    /**
     * Cell 36 wrapper that turns the path builder in loadResources into the resource path.
     */
    private static String toStringOf2(java.lang.Object arg0) {
        n.Linkage linkage = n.Linkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(36, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType7(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(36, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 37 wrapper, the outer path step, which adds the resource name.
     */
    private static StringBuilder appendFifth(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(37, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType8(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(37, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 38 wrapper, the inner path step, which adds the prefix to the empty builder.
     */
    private static StringBuilder appendSixth(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(38, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType8(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(38, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 39 wrapper taking a class and a path and returning the InputStream that openResource
     * wraps.
     */
    private static InputStream getResourceStream(java.lang.Object arg0, java.lang.Object arg1) {
        n.Linkage linkage = n.Linkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = n.Linkage.keep(39, n.Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType18(), ""), null);
            } catch (LinkageError e) {
                linkage = n.Linkage.keep(39, null, e);
            }
        }
        try {
            return (InputStream) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw n.Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType siteType18() {
        return MethodType.methodType(InputStream.class, new Class<?>[]{ Object.class, Object.class });
    }

    /**
     * Per-slot cache of link outcomes. Each instance holds either a resolved value or the
     * LinkageError that resolving it raised, and is never replaced once stored.
     */
    private static final class Linkage {
        /**
         * Forty slots indexed by the fixed numbers the wrappers use. A new wrapper needs an unused
         * index below 40, because an index already in use would return another site with the wrong
         * type.
         */
        static final AtomicReferenceArray<n.Linkage> cells = new AtomicReferenceArray<>(40);

        /**
         * A CallSite for most slots and a MethodHandle for slot 1. It is null when error is set.
         */
        final java.lang.Object value;

        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored outcome win. The value returned is whatever the
         * slot holds afterwards, so a thread that lost the race uses the winner's site and drops
         * its own.
         */
        static n.Linkage keep(int index, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(index, null, new n.Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error on every call, so a site that failed to link keeps failing in
         * the same way.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with info, which is the lookup, name, site type and data, and
         * checks that the result is a CallSite whose target type equals info[2]. Errors pass
         * through unchanged; any other throwable becomes BootstrapMethodError with that cause.
         */
        static java.lang.Object site(MethodHandle caller, java.lang.Object... info) {
            try {
                java.lang.Object result = caller.invokeWithArguments(info);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Equality with the requested type is what later lets invokeExact in the wrappers
                // succeed without adaptation.
                if (!((CallSite) result).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Constant counterpart of site: the caller must take at least two parameters with a Lookup
         * first, or BootstrapMethodError is thrown.
         */
        static java.lang.Object constant(MethodHandle caller, java.lang.Object... info) {
            try {
                if (caller.type().parameterCount() < 2
                        || caller.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in info[2] checks the bootstrap result against
                // that class. A mismatch throws, and the exception is rewrapped below.
                return MethodHandles.identity((Class<?>) info[2]).invoke(caller.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A cause that is already a
         * LinkageError is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Keeps the deepest available cause: the reflective exception's own cause if it has
            // one, else the reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Throws any throwable without wrapping it. The unchecked cast to T lets checked
         * exceptions such as SAXException escape the wrappers, and the RuntimeException return
         * type lets callers write "throw" so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
