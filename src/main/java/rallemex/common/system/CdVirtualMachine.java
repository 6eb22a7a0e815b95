package rallemex.common.system;

import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Memory layout of the running JVM (header, reference and alignment sizes), read from its options.
 */
public abstract class CdVirtualMachine {

  private static final boolean IS_64BIT = System.getProperty("os.arch", "").contains("64")
      || "64".equals(System.getProperty("sun.arch.data.model"));

  public static final int NUM_BYTES_OBJECT_ALIGNMENT = Integer.parseInt(vmOption("ObjectAlignmentInBytes", "8"));

  public static final int NUM_BYTES_OBJECT_REF = IS_64BIT && !isOn("UseCompressedOops", "true") ? 8 : 4;

  public static final int NUM_BYTES_OBJECT_HEADER = !IS_64BIT || isOn("UseCompactObjectHeaders", "false") ? 8
      : isOn("UseCompressedClassPointers", "true") ? 12 : 16;

  /**
   * An object header followed by the int length, aligned.
   */
  public static final int NUM_BYTES_ARRAY_HEADER = (NUM_BYTES_OBJECT_HEADER + Integer.BYTES + NUM_BYTES_OBJECT_ALIGNMENT - 1)
      / NUM_BYTES_OBJECT_ALIGNMENT * NUM_BYTES_OBJECT_ALIGNMENT;

  private static boolean isOn(String name, String fallback) {
    return "true".equals(vmOption(name, fallback));
  }

  /**
   * The value of a HotSpot option, or the fallback when the JVM does not have it.
   */
  private static String vmOption(String name, String fallback) {
    try {
      return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).getVMOption(name).getValue();
    } catch (RuntimeException ex) {
      return fallback;
    }
  }
}
