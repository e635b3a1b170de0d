/*
 * Checks a configuration before use: each element of the Set returned by config.k() is tested
 * field by field. The first bad set, element or field ends validation with an
 * IllegalArgumentException whose text includes the element. Most tests and all message building
 * are not direct calls; they go through small static helpers, and each helper owns one slot of the
 * shared Linkage.cells table. On first use a helper links its slot through bootstrapHandle and
 * Linkage.createSite, which run je to turn an encoded char sequence into an owner class, method
 * name and descriptor bound as a ConstantCallSite, and later calls reuse that site. A link failure
 * is stored in the same slot and thrown again on every later use, and exceptions from a linked
 * target reach validateWith unchanged through Linkage.rethrow.
 */
package es.zensavia.transport;

import es.zensavia.transport.g.g;
import es.zensavia.transport.g.l;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * Validation step that plugs into n by overriding validateWith; it holds no instance state, only
 * the static call-site table kept in Linkage.
 */
public class ConfigValidator extends n {

  static {
    LoggerFactory.getLogger(ConfigValidator.class);
  }

  /**
   * Returns normally only when every element passes; otherwise it throws at the first failure.
   * Within an element the fields are tested in the order id, station, line, direction,
   * destination, quantity, order, so later fields of a rejected element and all elements after it
   * are never examined.
   */
  @Override
  public final void validateWith(l config) {
    Set<g> services = config.k();
    // A null set and an empty set are rejected separately, before any element is read, so a config
    // with no elements never passes.
    if (services == null) {
      throw new IllegalArgumentException(o.A(""));
    }
    if (services.isEmpty()) {
      throw new IllegalArgumentException(o.A(""));
    }
    for (g service : services) {

      // Each failure message is built innermost-first. For the id it starts from a StringBuilder
      // seeded with an o.A value, then adds the id, another o.A value, the element and a closing
      // o.A value through nested helpers, and the outermost helper yields the String.
      String id = service.d();
      // The id passes only when check0, given an o.A value and the id, returns true.
      if (!check0(o.A(""), id)) {
        throw new IllegalArgumentException(toText1(append2(append3(append4(append5(new StringBuilder(o.A("")),
          id), o.A("")), service), o.A(""))));
      }
      String station = service.b();
      // Only null is rejected here; an empty station string passes this test.
      if (station == null) {
        throw new IllegalArgumentException(toText6(append7(append8(new StringBuilder(o.A("")),
          service), o.A(""))));
      }
      String line = service.g();
      try {
        // The line value goes through toText10 and then parseInt9. Linkage.rethrow passes the
        // target's exception on unchanged, so a NumberFormatException raised there reaches the
        // catch below.
        int lineNumber = parseInt9(toText10(line));
        // Zero and negatives are rejected, so the smallest accepted value is 1. This exception is
        // an IllegalArgumentException but not a NumberFormatException, so the catch below does not
        // intercept it.
        if (lineNumber <= 0) {
          throw new IllegalArgumentException(toText11(append12(append13(new StringBuilder(o.A("")),
            service), o.A(""))));
        }
      } catch (NumberFormatException nfe) {
        // The parse failure is rethrown as IllegalArgumentException with the original exception
        // kept as its cause.
        throw new IllegalArgumentException(toText14(append15(append16(new StringBuilder(o.A("")),
          service), o.A(""))), nfe);
      }
      String direction = service.a();
      // The direction passes only when check17 accepts it together with an o.A value.
      if (!check17(o.A(""), direction)) {
        throw new IllegalArgumentException(toText18(append19(append20(append21(append22(new StringBuilder(o.A("")),
          direction), o.A("")), service), o.A(""))));
      }
      String destination = service.c();
      // Same pattern as the direction test, with check23 applied to the destination string.
      if (!check23(o.A(""), destination)) {
        throw new IllegalArgumentException(toText24(append25(append26(append27(append28(new StringBuilder(o.A("")),
          destination), o.A("")), service), o.A(""))));
      }
      String quantity = service.e();
      try {
        // parseDecimal is the only call in this block that can raise the checked ParseException,
        // which is converted below with its cause kept.
        BigDecimal amount = parseDecimal(quantity);
        // The || short-circuits, so compare30 runs only when check29 has accepted the raw quantity
        // string. The element is then rejected when compare30, given BigDecimal.ZERO and the
        // parsed amount, returns 0.
        if (!check29(o.A(""), quantity) || compare30(BigDecimal.ZERO, amount) == 0) {
          throw new IllegalArgumentException(toText31(append32(append33(new StringBuilder(o.A("")),
            service), o.A(""))));
        }
      } catch (ParseException pe) {
        throw new IllegalArgumentException(toText34(append35(append36(new StringBuilder(o.A("")),
          service), o.A(""))), pe);
      }

      String order = service.f();
      // StringUtils.isNotEmpty is false for both null and the empty string, so a missing or empty
      // order skips every order test and the element passes.
      if (StringUtils.isNotEmpty(order)) {
        // A present order must pass both tests; checkMod10 runs only after check37 has accepted
        // it.
        if (!check37(o.A(""), order) || !checkMod10(order)) {
          throw new IllegalArgumentException(toText38(append39(append40(append41(append42(new StringBuilder(o.A("")),
            order), o.A("")), service), o.A(""))));
        }
      }
    }
  }

  // Decodes owner class, method name and descriptor of a call target and links it as a constant call site.
  private static Object je(Object lookup, Object key, Object type, Object encoded) {
    MethodHandle target;
    try {
      // The key arrives as a char[] or as a String, and a failed cast falls back to toCharArray.
      // Eight chars are read, so a shorter key throws ArrayIndexOutOfBoundsException, which the
      // outer catch turns into BootstrapMethodError.
      char[] keyChars;
      try {
        keyChars = (char[]) key;
      } catch (Exception e) {
        keyChars = ((String) key).toCharArray();
      }
      // Four 32-bit words are packed from the first eight key chars, each pair with the odd-index
      // char in the high half. For chars 0x0001 at index 0 and 0x0002 at index 1, keyWords[0] is
      // 0x00020001.
      int[] keyWords = new int[4];
      keyWords[0] = keyChars[1] << 16 | keyChars[0];
      keyWords[1] = keyChars[3] << 16 | keyChars[2];
      keyWords[2] = keyChars[5] << 16 | keyChars[4];
      keyWords[3] = keyChars[7] << 16 | keyChars[6];

      char[] data;
      try {
        // When encoded is a char[], the cast shares the caller's array, so the XOR pass below
        // overwrites that array in place. A String input is copied by toCharArray instead.
        data = (char[]) encoded;
      } catch (Exception e) {
        data = ((String) encoded).toCharArray();
      }

      // Four accumulators start at zero and carry over from block to block without being reset, so
      // each block's keystream depends on every block before it.
      int data0 = 0;
      int data1 = 0;
      int data2 = 0;
      int data3 = 0;
      int ds = data.length;
      for (int i = 0; i < ds; i++) {
        // A fresh 48-round mix runs before chars 0, 8, 16 and so on. Each round adds a shifted and
        // XORed form of one accumulator, plus keyWords[r % 4] + r, into its partner; int overflow
        // wraps silently.
        if (i % 8 == 0) {
          for (int r = 0; r <= 47; r++) {
            data1 += data0 + (data0 << 6 ^ data0 >> 8) + (keyWords[r % 4] + r);
            data0 += data1 + (data1 << 6 ^ data1 >> 8) + (keyWords[r % 4] + r);
            data3 += data2 + (data2 << 6 ^ data2 >> 8) + (keyWords[r % 4] + r);
            data2 += data3 + (data3 << 6 ^ data3 >> 8) + (keyWords[r % 4] + r);
          }
        }
        // The accumulators do not change inside an 8-char block, so positions 0 and 4 get the same
        // high 16 bits of data0, and 1 and 5 the same low 16 bits of data1, since the char cast
        // keeps only those. Positions 2 and 6 likewise share the high bits of data2, and 3 and 7
        // the low bits of data3.
        switch (i % 8) {
          case 0:
            data[i] = (char) (data0 >> 16 ^ data[i]);
            break;
          case 1:
            data[i] = (char) (data1 ^ data[i]);
            break;
          case 2:
            data[i] = (char) (data2 >> 16 ^ data[i]);
            break;
          case 3:
            data[i] = (char) (data3 ^ data[i]);
            break;
          case 4:
            data[i] = (char) (data0 >> 16 ^ data[i]);
            break;
          case 5:
            data[i] = (char) (data1 ^ data[i]);
            break;
          case 6:
            data[i] = (char) (data2 >> 16 ^ data[i]);
            break;
          case 7:
            data[i] = (char) (data3 ^ data[i]);
            break;
          default:
            break;
        }
      }

      // The decoded chars have a fixed layout. data[0] picks the lookup kind, and data[1] is the
      // owner name length L, with the name starting at index 2. data[L + 2] is the method name
      // length M, with that name at L + 3, and all chars from L + M + 3 to the end form the
      // descriptor. With L = 5 and M = 3, the owner is chars 2 to 6, the length sits at 7, the
      // name is chars 8 to 10 and the descriptor starts at 11.
      Class<?> owner = Class.forName(new String(data, 2, data[1]));
      MethodHandle handle;
      switch (data[0]) {
        case '\u00b8':
          // The descriptor is resolved with this class's class loader, so every type named in it
          // must be visible to that loader.
          handle = ((MethodHandles.Lookup) lookup)
            .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                data.length - (data[1] + data[data[1] + 2] + 3)), ConfigValidator.class.getClassLoader()));
          break;
        default:
          handle = ((MethodHandles.Lookup) lookup)
            .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
              MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                data.length - (data[1] + data[data[1] + 2] + 3)), ConfigValidator.class.getClassLoader()));
          break;
      }
      // asType adapts the found handle to the call site's type, inserting casts, boxing or
      // unboxing. When the two types cannot be adapted it throws, and linking fails.
      target = handle.asType((MethodType) type);
    } catch (Exception e) {
      // Every failure becomes a BootstrapMethodError with no cause attached, including a bad cast,
      // too-short data, an unknown class or member, or an incompatible type, so the original
      // reason is not carried along.
      throw new BootstrapMethodError();
    }
    // A ConstantCallSite never changes its target, so once linked each site keeps calling the same
    // method.
    return new ConstantCallSite(target);
  }


  /**
   * Cell 0 holds the site for the id test. The first call links it, and later calls reuse the
   * stored Linkage. A LinkageError from linking is stored instead and thrown again on every later
   * call.
   */
  private static boolean check0(Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.store(
          0,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.checkType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(0, null, error);
        }
    }
    // invokeExact needs the call's own type, (Object, Object) boolean from the arguments and the
    // cast, to equal the target's type exactly. createSite has already checked that against
    // checkType.
    try {
      return
        (boolean)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      // Any Throwable from the target, checked or not, leaves unchanged through rethrow. The throw
      // keyword only satisfies the compiler, since rethrow never returns.
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 1 caches the handle of the bootstrap routine, a static method of this class with
   * bootstrapType. Every site helper fetches it before linking, so a failure here is stored once
   * and then surfaces from each site that tries to link.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage bootstrap = Linkage.cells.get(1);
    if (bootstrap == null) {
      try {
        bootstrap = Linkage.store(
          1,
          MethodHandles.lookup()
            .findStatic(
              ConfigValidator.class,
              "",
              ConfigValidator.bootstrapType()),
            null);
      } catch (ReflectiveOperationException failure) {
        // ReflectiveOperationException is checked, so toError first turns it into the matching
        // LinkageError; that keeps every stored failure a LinkageError.
        bootstrap = Linkage.store(1, null, Linkage.toError(failure));
      } catch (LinkageError error) {
        bootstrap = Linkage.store(1, null, error);
      }
    }
    // For a stored failure this throws the error instead of returning, and the calling helper then
    // stores that same error in its own cell.
    return (MethodHandle) bootstrap.get();
  }

  /**
   * Four Object parameters and an Object result. They match the lookup, name, type and encoded
   * arguments that createSite passes, and the parameter list of je.
   */
  private static MethodType bootstrapType() {
    return
      MethodType.methodType(
        Object.class,
        Object.class,
        Object.class,
        Object.class,
        Object.class);
  }

  /**
   * Type shared by every boolean test site: two Object arguments, boolean result.
   */
  private static MethodType checkType() {
    return
      MethodType.methodType(
        boolean.class,
        Object.class,
        Object.class);
  }

  /**
   * Cell 2: the outermost step of the id-failure message, turning the finished builder into the
   * exception text.
   */
  private static String toText1(
    Object obj) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.store(
          2,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(2, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Type for every single-argument site that returns String.
   */
  private static MethodType textType() {
    return
      MethodType.methodType(
        String.class,
        Object.class);
  }

  /**
   * Cell 3: receives the builder that already holds the id-failure prefix, the id, the separator
   * value and the element, and adds the closing o.A value.
   */
  private static StringBuilder append2(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.store(
          3,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(3, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Type shared by every two-argument site returning StringBuilder; returning the builder is what
   * lets the nested calls in validateWith chain.
   */
  private static MethodType appendType() {
    return
      MethodType.methodType(
        StringBuilder.class,
        Object.class,
        Object.class);
  }

  /**
   * Cell 4: in the id-failure message, adds the element after the separator value.
   */
  private static StringBuilder append3(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.store(
          4,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(4, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 5: adds the o.A value that sits between the rejected id and the element.
   */
  private static StringBuilder append4(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.store(
          5,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(5, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 6: innermost step of the id-failure message, adding the rejected id to the freshly seeded
   * builder.
   */
  private static StringBuilder append5(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.store(
          6,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(6, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 7: yields the text for a null station.
   */
  private static String toText6(
    Object obj) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.store(
          7,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(7, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 8: adds the closing o.A value after the element in the station message.
   */
  private static StringBuilder append7(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.store(
          8,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(8, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 9: adds the element to the seeded builder in the station message.
   */
  private static StringBuilder append8(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.store(
          9,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(9, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 10: produces the int from the text returned by toText10. An exception from this target is
   * what the NumberFormatException catch in validateWith expects.
   */
  private static int parseInt9(
    Object obj) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.store(
          10,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.parseIntType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(10, null, error);
        }
    }
    try {
      return
        (int)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Single Object in, int out.
   */
  private static MethodType parseIntType() {
    return
      MethodType.methodType(
        int.class,
        Object.class);
  }

  /**
   * Cell 11: converts the line value before parsing. Unlike the message helpers, it runs for every
   * element that reaches the line test, not only on failure.
   */
  private static String toText10(
    Object obj) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.store(
          11,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(11, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 12: yields the text for a line value of zero or less.
   */
  private static String toText11(
    Object obj) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.store(
          12,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(12, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 13: adds the closing value to the non-positive line message.
   */
  private static StringBuilder append12(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.store(
          13,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(13, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 14: adds the element to the seeded builder in the non-positive line message.
   */
  private static StringBuilder append13(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.store(
          14,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(14, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 15: yields the text of the exception that wraps a line parse failure.
   */
  private static String toText14(
    Object obj) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.store(
          15,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(15, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 16: adds the closing value to the line parse-failure message.
   */
  private static StringBuilder append15(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.store(
          16,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(16, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 17: adds the element to the seeded builder in the line parse-failure message.
   */
  private static StringBuilder append16(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.store(
          17,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(17, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 18: the direction test, receiving an o.A value first and the direction second.
   */
  private static boolean check17(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.store(
          18,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.checkType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(18, null, error);
        }
    }
    try {
      return
        (boolean)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 19: yields the direction-failure text.
   */
  private static String toText18(
    Object obj) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.store(
          19,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(19, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 20: adds the closing value to the direction message.
   */
  private static StringBuilder append19(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.store(
          20,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(20, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 21: adds the element to the direction message.
   */
  private static StringBuilder append20(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.store(
          21,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(21, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 22: adds the separator value between the direction and the element.
   */
  private static StringBuilder append21(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.store(
          22,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(22, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 23: innermost step of the direction message, adding the rejected direction.
   */
  private static StringBuilder append22(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.store(
          23,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(23, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 24: the destination test, with the same argument order as the direction test.
   */
  private static boolean check23(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.store(
          24,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.checkType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(24, null, error);
        }
    }
    try {
      return
        (boolean)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 25: yields the destination-failure text.
   */
  private static String toText24(
    Object obj) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.store(
          25,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(25, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 26: adds the closing value to the destination message.
   */
  private static StringBuilder append25(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.store(
          26,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(26, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 27: adds the element to the destination message.
   */
  private static StringBuilder append26(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.store(
          27,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(27, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 28: adds the separator value between the destination and the element.
   */
  private static StringBuilder append27(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.store(
          28,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(28, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 29: innermost step of the destination message, adding the rejected destination.
   */
  private static StringBuilder append28(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.store(
          29,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(29, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 30: receives the raw quantity string, not the parsed amount, so it can reject text that
   * parseDecimal accepted.
   */
  private static boolean check29(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.store(
          30,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.checkType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(30, null, error);
        }
    }
    try {
      return
        (boolean)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 31: called with BigDecimal.ZERO first and the parsed amount second; a result of 0 rejects
   * the element.
   */
  private static int compare30(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.store(
          31,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.compareType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(31, null, error);
        }
    }
    try {
      return
        (int)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Two Object arguments, int result.
   */
  private static MethodType compareType() {
    return
      MethodType.methodType(
        int.class,
        Object.class,
        Object.class);
  }

  /**
   * Cell 32: yields the text for a rejected quantity.
   */
  private static String toText31(
    Object obj) {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.store(
          32,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(32, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 33: adds the closing value to the rejected-quantity message.
   */
  private static StringBuilder append32(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.store(
          33,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(33, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 34: adds the element to the rejected-quantity message.
   */
  private static StringBuilder append33(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.store(
          34,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(34, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 35: yields the text of the exception that wraps a ParseException.
   */
  private static String toText34(
    Object obj) {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.store(
          35,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(35, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 36: adds the closing value to the quantity parse-failure message.
   */
  private static StringBuilder append35(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.store(
          36,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(36, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 37: adds the element to the quantity parse-failure message.
   */
  private static StringBuilder append36(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.store(
          37,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(37, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 38: the order test, reached only for a non-empty order.
   */
  private static boolean check37(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.store(
          38,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.checkType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(38, null, error);
        }
    }
    try {
      return
        (boolean)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 39: yields the order-failure text, used whether check37 or checkMod10 rejected the order.
   */
  private static String toText38(
    Object obj) {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.store(
          39,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.textType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(39, null, error);
        }
    }
    try {
      return
        (String)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 40: adds the closing value to the order message.
   */
  private static StringBuilder append39(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.store(
          40,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(40, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 41: adds the element to the order message.
   */
  private static StringBuilder append40(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.store(
          41,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(41, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 42: adds the separator value between the order and the element.
   */
  private static StringBuilder append41(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.store(
          42,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(42, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * Cell 43, the last of the 44: innermost step of the order message, adding the rejected order
   * string.
   */
  private static StringBuilder append42(
    Object obj1, Object obj2) {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage.store(
          43,
            Linkage.createSite(
              ConfigValidator.bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              ConfigValidator.appendType(),
              ""),
             null);
        } catch (LinkageError error) {
          linked = Linkage.store(43, null, error);
        }
    }
    try {
      return
        (StringBuilder)
          ((CallSite) linked.get())
            .getTarget()
            .invokeExact(obj1, obj2);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>rethrow(thrown);
    }
  }

// Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
private static final class Linkage {
  /**
   * Slots run from index 0 to 43. Slot 1 holds the bootstrap handle and each other slot one call
   * site. A slot stays null until first use and, through store, is written at most once.
   */
  static final AtomicReferenceArray<Linkage>cells =
    new AtomicReferenceArray<Linkage>(44);

  /**
   * The linked object, either a CallSite or the bootstrap MethodHandle; null when linking failed.
   */
  final Object value;

  /**
   * Non-null only for a failed link, and it takes precedence over value in get.
   */
  final LinkageError error;

  Linkage(
    Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet writes only into an empty slot, and the slot is then read back. When two threads
   * link the same slot at once, both use whichever Linkage arrived first, and the other object is
   * dropped. A stored failure is never replaced.
   */
  static Linkage store(
    int i, Object value, LinkageError error) {
    cells.compareAndSet(i, null, new Linkage(value, error));
    return cells.get(i);
  }

  /**
   * A stored failure is thrown on every call, the same error instance each time, so a slot that
   * failed once never retries linking.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * args holds the lookup, the name, the expected MethodType and the encoded data, in that order.
   * The result must be a CallSite whose target type equals args[2] exactly, which is what lets the
   * helpers use invokeExact.
   */
  static Object createSite(
    MethodHandle bootstrap, Object... args) {
    try {
      Object site = bootstrap.invokeWithArguments(args);
      if (!(site instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) site).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return site;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Variant that yields a value instead of a call site. The bootstrap must take at least two
   * parameters with MethodHandles.Lookup first. Its result is passed through an identity handle of
   * the class in args[2], so a result of the wrong type fails with an exception that is then
   * wrapped as BootstrapMethodError.
   */
  static Object createConstant(
    MethodHandle bootstrap, Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2
        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) args[2])
        .invoke(bootstrap.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * A LinkageError cause is reused directly. Otherwise the checks below run in sequence and the
   * last matching one wins, with IncompatibleClassChangeError left for any other kind of
   * exception.
   */
  static LinkageError toError(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) {
      return (LinkageError) e.getCause();
    }

    LinkageError result = new IncompatibleClassChangeError(e.getMessage());

    if (e instanceof IllegalAccessException) {
      result = new IllegalAccessError(e.getMessage());
    }
    if (e instanceof NoSuchMethodException) {
      result = new NoSuchMethodError(e.getMessage());
    }
    if (e instanceof NoSuchFieldException) {
      result = new NoSuchFieldError(e.getMessage());
    }
    // The new error's cause is the original cause when there is one, else the exception itself, so
    // the reflective detail is kept.
    result.initCause(e.getCause() == null ? e : e.getCause());
    return result;
  }

  /**
   * Throws any Throwable without wrapping or declaring it. The cast to T is erased, so t is thrown
   * as is, and callers infer T as RuntimeException, so no checked exception appears in their
   * signatures.
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException rethrow(Throwable t)
    throws T {
    throw (T) t;
  }
}

}
