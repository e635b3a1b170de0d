/*
 * Checks a DTO's set of entries and rejects the first bad one with an IllegalArgumentException.
 * validateWith needs a non-null, non-empty set; for each entry it checks the origin, parses and
 * checks the code, and checks the destination only when one is present. The boolean checks and
 * message building run through private helpers. On first use, each helper asks bootstrap to decode
 * a character payload into a class, method name and descriptor, then links a call site to that
 * method. Each linked site, or the error from linking it, is cached in one of eighteen shared
 * Linkage cells, so only the first call does the linking.
 */
package es.zensavia.transport;

import es.zensavia.transport.g.c;
import es.zensavia.transport.g.l;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntryValidator extends n {

	private static Logger logger = LoggerFactory.getLogger(EntryValidator.class);

	/**
	 * The entry set comes from dto.j(); the first failing check ends the whole call, so entries
	 * after it are not examined.
	 */
	@Override
	public final void validateWith(final l dto) {
		final Set<c> entries = dto.j();
		// A null set and an empty set are both rejected before the loop runs.
		if (entries == null) {
			throw new IllegalArgumentException(o$c.K(""));
		} else if (entries.isEmpty()) {
			throw new IllegalArgumentException(o$c.K(""));
		}

		for (c entry : entries) {
			final String origin = entry.a();
			// Compruebo el origen
			if (!checkPair(o$c.K(""), origin)) {
				// The message is a prefix, then the entry appended via append2, then a suffix via
				// append, then turned into a String by toText.
				throw new IllegalArgumentException(toText(append(append2(new StringBuilder(o$c.K("")), entry), o$c.K(""))));
			}

			// Compruebo el codigo
			final String provinceCode = entry.b();
			try {
				// The parsed value is discarded; only whether parseDecimal throws ParseException
				// matters, and the catch below turns that into an IllegalArgumentException that
				// keeps the ParseException as its cause.
				parseDecimal(provinceCode);
				if (!checkPair2(o$c.K(""), provinceCode)) {
					throw new IllegalArgumentException(toText2(append3(append4(new StringBuilder(o$c.K("")), entry), o$c.K(""))));
				}
			} catch (ParseException e) {
				throw new IllegalArgumentException(toText3(append5(append6(new StringBuilder(o$c.K("")), entry), o$c.K(""))), e);
			}

			// Compruebo el destino, que es opcional
			final String destination = entry.c();
			// A null or empty destination skips this check. Because || short-circuits, checkMod10
			// runs only when checkPair3 has already passed.
			if (StringUtils.isNotEmpty(destination) && (!checkPair3(o$c.K(""), destination) || !checkMod10(destination))) {
				// This message holds the destination and the entry, joined by four appends applied
				// innermost first.
				throw new IllegalArgumentException(toText4(append7(append8(append9(append10(new StringBuilder(o$c.K("")), destination), o$c.K("")), entry), o$c.K(""))));
			}
		}
	}

	/**
	 * Holds the result of linking one helper: either a value or the LinkageError raised while
	 * producing it, never used as both.
	 */
	private static final class Linkage {
		/**
		 * Eighteen slots, 0 to 17. Slot 1 caches the bootstrap handle and each other slot belongs
		 * to exactly one helper method.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet stores only into an empty slot, so if two threads link at the same
			// time the first stored result wins. Reading the slot back makes every caller use that
			// same result.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A failed link is remembered, so every later call through that slot throws the same
			// error without trying to link again.
			if (error != null)
				throw error;
			return value;
		}

		@SuppressWarnings("squid:S1181")
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// arguments[2] must be the MethodType the caller expects, and the linked site's
				// target has to have exactly that type.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		@SuppressWarnings("squid:S1181")
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the default is
		 * IncompatibleClassChangeError, replaced by the matching Error for access, method or field
		 * failures. The chosen error's cause is the original cause if there is one, else the
		 * exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	// Decodes the encoded target description with the given key and links the call site to it
	@SuppressWarnings("squid:S00107")
	private static Object bootstrap(Object lookup, Object key, Object type, Object data) {
		// The loop body runs once: attempt becomes 2 at once, so any exception's continue leaves
		// the loop and ends in the BootstrapMethodError below.
		for (int attempt = 0; attempt == 0;) {
			MethodHandle handle;
			try {
				attempt = 2;
				int mixA = 0, mixB = 0, mixC = 0, mixD = 0;
				int[] seed = new int[4];
				char[] keyChars;
				// The key may be a char[] or a String. A failed cast sets keyAttempt to 2 before
				// continue, so the next pass uses toCharArray instead.
				for (int keyAttempt = 0;;) {
					if (keyAttempt != 0) {
						keyChars = ((String) key).toCharArray();
						break;
					}
					try {
						keyAttempt = 2;
						keyChars = (char[]) key;
					} catch (Exception castFailure) {
						continue;
					}
					break;
				}
				// Each seed int packs two key chars, with the odd-index char in the high 16 bits.
				// For example, chars 0x0001 and 0x0002 give seed[0] = 0x00020001. A key shorter
				// than eight chars throws here and fails the bootstrap.
				seed[0] = keyChars[1] << 16 | keyChars[0];
				seed[1] = keyChars[3] << 16 | keyChars[2];
				seed[2] = keyChars[5] << 16 | keyChars[4];
				seed[3] = keyChars[7] << 16 | keyChars[6];
				char[] chars;
				// The payload is read the same way as the key. A char[] payload is changed in
				// place, while a String gives a fresh array.
				for (int dataAttempt = 0;;) {
					if (dataAttempt != 0) {
						chars = ((String) data).toCharArray();
						break;
					}
					try {
						dataAttempt += 2;
						chars = (char[]) data;
					} catch (Exception castFailure) {
						continue;
					}
					break;
				}
				int length = chars.length;
				// Before every block of eight chars, 48 rounds advance the four mixers. They start
				// at zero and are never reset, so each block uses a different keystream.
				for (int index = 0; index < length; index++) {
					if (index % 8 == 0) {
						for (int round = 0; round <= 47; round++) {
							mixB += mixA + (mixA << 6 ^ mixA >> 8) + (seed[round % 4] + round);
							mixA += mixB + (mixB << 6 ^ mixB >> 8) + (seed[round % 4] + round);
							mixD += mixC + (mixC << 6 ^ mixC >> 8) + (seed[round % 4] + round);
							mixC += mixD + (mixD << 6 ^ mixD >> 8) + (seed[round % 4] + round);
						}
					}

					// Positions 0 to 3 and 4 to 7 of a block use the same mixers. A and C give
					// their upper 16 bits, B and D their lower 16 bits. XOR with the same stream
					// reverses itself.
					switch (index % 8) {
					case 0:
						chars[index] = (char) (chars[index] ^ mixA >> 16);
						break;
					case 1:
						chars[index] = (char) (chars[index] ^ mixB);
						break;
					case 2:
						chars[index] = (char) (chars[index] ^ mixC >> 16);
						break;
					case 3:
						chars[index] = (char) (chars[index] ^ mixD);
						break;
					case 4:
						chars[index] = (char) (chars[index] ^ mixA >> 16);
						break;
					case 5:
						chars[index] = (char) (chars[index] ^ mixB);
						break;
					case 6:
						chars[index] = (char) (chars[index] ^ mixC >> 16);
						break;
					case 7:
						chars[index] = (char) (chars[index] ^ mixD);
						break;
					}
				}

				// Decoded layout: chars[0] selects the lookup kind, chars[1] is the length of the
				// class name starting at index 2, the next char is the method name's length, the
				// name follows, and the rest is the descriptor. For example, with chars[1] = 5 the
				// class name is at indexes 2 to 6 and chars[7] holds the name length n. The name
				// then starts at 8 and the descriptor at 8 + n.
				Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
				switch (chars[0]) {
				// Only the value 184 selects a static lookup; any other selector is treated as a
				// virtual method, whose handle takes the receiver as its first parameter.
				case 184:
					handle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
									EntryValidator.class.getClassLoader()));
					break;
				default:
					handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
									EntryValidator.class.getClassLoader()));
					break;
				}
				// asType adapts the handle to the requested type, and a ConstantCallSite's target
				// can never be replaced afterwards.
				return new ConstantCallSite(handle.asType(((MethodType) type)));
			} catch (Exception failure) {
				continue;
			}
		}
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0. This pattern repeats in every helper: link on first use, cache the site or its
	 * LinkageError, then invoke the target.
	 */
	private static boolean checkPair(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(0);
		if (cs == null)
			try {
				cs = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(0, null, e);
			}
		try {
			// invokeExact needs the exact type (Object, Object) boolean, which site() already
			// checked against booleanType().
			return (boolean) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			// Whatever the target throws reaches the caller unchanged, including checked
			// exceptions.
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 1. It finds a static method of this class whose type is bootstrapType(), and turns
	 * reflective failures into LinkageErrors via Linkage.failure.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage cs = Linkage.cells.get(1);
		if (cs == null)
			try {
				cs = Linkage.keep(1, MethodHandles.lookup().findStatic(EntryValidator.class, "",
						bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cs = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				cs = Linkage.keep(1, null, e);
			}
		return (MethodHandle) cs.get();
	}

	private static MethodType bootstrapType() {
		// Four Object parameters returning Object, matching bootstrap's own signature so
		// findStatic can resolve it.
		final Class<?>[] parameters = new Class<?>[]{Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType booleanType() {
		final Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Slot 2. It turns a builder into a String through a site typed (Object) String.
	 */
	private static String toText(Object a0) {
		Linkage cs = Linkage.cells.get(2);
		if (cs == null)
			try {
				cs = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(2, null, e);
			}
		try {
			return (String) ((CallSite) cs.get()).getTarget().invokeExact(a0);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	private static MethodType textType() {
		final Class<?>[] parameters = new Class<?>[]{Object.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Slot 3. The returned StringBuilder is passed on to the next append or to a toText helper.
	 */
	private static StringBuilder append(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(3);
		if (cs == null)
			try {
				cs = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(3, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	private static MethodType builderType() {
		final Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, parameters);
	}

	/**
	 * Slot 4. In validateWith it is applied first, appending the entry to the origin message's
	 * prefix.
	 */
	private static StringBuilder append2(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(4);
		if (cs == null)
			try {
				cs = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(4, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 5. It checks the province code, and runs only after parseDecimal has accepted it.
	 */
	private static boolean checkPair2(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(5);
		if (cs == null)
			try {
				cs = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(5, null, e);
			}
		try {
			return (boolean) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 6. It finishes the message for a code that parsed but failed checkPair2.
	 */
	private static String toText2(Object a0) {
		Linkage cs = Linkage.cells.get(6);
		if (cs == null)
			try {
				cs = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(6, null, e);
			}
		try {
			return (String) ((CallSite) cs.get()).getTarget().invokeExact(a0);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 7. It appends the suffix of the code message.
	 */
	private static StringBuilder append3(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(7);
		if (cs == null)
			try {
				cs = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(7, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 8. It appends the entry to the code message's prefix.
	 */
	private static StringBuilder append4(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(8);
		if (cs == null)
			try {
				cs = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(8, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 9. It builds the message used when parseDecimal throws.
	 */
	private static String toText3(Object a0) {
		Linkage cs = Linkage.cells.get(9);
		if (cs == null)
			try {
				cs = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(9, null, e);
			}
		try {
			return (String) ((CallSite) cs.get()).getTarget().invokeExact(a0);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 10. It appends the suffix of the parse-failure message.
	 */
	private static StringBuilder append5(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(10);
		if (cs == null)
			try {
				cs = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(10, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 11. It appends the entry to the parse-failure prefix.
	 */
	private static StringBuilder append6(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(11);
		if (cs == null)
			try {
				cs = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(11, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 12. It checks a non-empty destination before checkMod10 runs.
	 */
	private static boolean checkPair3(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(12);
		if (cs == null)
			try {
				cs = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(12, null, e);
			}
		try {
			return (boolean) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 13. It finishes the destination message.
	 */
	private static String toText4(Object a0) {
		Linkage cs = Linkage.cells.get(13);
		if (cs == null)
			try {
				cs = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(13, null, e);
			}
		try {
			return (String) ((CallSite) cs.get()).getTarget().invokeExact(a0);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 14. It is the last append, adding the final suffix.
	 */
	private static StringBuilder append7(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(14);
		if (cs == null)
			try {
				cs = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(14, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 15. It appends the entry after the middle text.
	 */
	private static StringBuilder append8(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(15);
		if (cs == null)
			try {
				cs = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(15, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 16. It appends the middle text after the destination.
	 */
	private static StringBuilder append9(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(16);
		if (cs == null)
			try {
				cs = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(16, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	/**
	 * Slot 17. It is the first append, putting the destination after the prefix.
	 */
	private static StringBuilder append10(Object a0, Object a1) {
		Linkage cs = Linkage.cells.get(17);
		if (cs == null)
			try {
				cs = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
						null);
			} catch (LinkageError e) {
				cs = Linkage.keep(17, null, e);
			}
		try {
			return (StringBuilder) ((CallSite) cs.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

}
