package rallemex.common.system;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Heap size estimates: object header, field or element sizes, rounded up to the object alignment.
 */
public abstract class CdRamUsageEstimator {

  /**
   * The size of the object itself (its fields, or its elements for an array), not of the objects it
   * refers to; 0 for null.
   */
  public static long shallowSizeOf(Object obj) {
    if (obj == null) {
      return 0;
    }
    Class<?> clazz = obj.getClass();
    if (clazz.isArray()) {
      return arraySize(Array.getLength(obj), bytesOf(clazz.getComponentType()));
    }
    long size = CdVirtualMachine.NUM_BYTES_OBJECT_HEADER;
    for (Class<?> cc = clazz; cc != null; cc = cc.getSuperclass()) {
      for (Field field : cc.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers())) {
          size += bytesOf(field.getType());
        }
      }
    }
    return alignObjectSize(size);
  }

  public static long sizeOf(byte[] arr) {
    return arr == null ? 0 : arraySize(arr.length, Byte.BYTES);
  }

  public static long sizeOf(char[] arr) {
    return arr == null ? 0 : arraySize(arr.length, Character.BYTES);
  }

  public static long sizeOf(int[] arr) {
    return arr == null ? 0 : arraySize(arr.length, Integer.BYTES);
  }

  public static long sizeOf(long[] arr) {
    return arr == null ? 0 : arraySize(arr.length, Long.BYTES);
  }

  /**
   * The string and its byte array: one byte a char when all chars are Latin-1 (compact strings),
   * else two.
   */
  public static long sizeOf(String str) {
    if (str == null) {
      return 0;
    }
    boolean latin1 = str.chars().allMatch(cc -> cc <= 0xFF);
    return shallowSizeOf(str) + arraySize(str.length(), latin1 ? Byte.BYTES : Character.BYTES);
  }

  /**
   * Rounds a size up to the next multiple of the object alignment.
   */
  public static long alignObjectSize(long size) {
    long alignment = CdVirtualMachine.NUM_BYTES_OBJECT_ALIGNMENT;
    return (size + alignment - 1) / alignment * alignment;
  }

  private static long arraySize(int length, int elementBytes) {
    return alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + (long) length * elementBytes);
  }

  private static int bytesOf(Class<?> type) {
    if (type == boolean.class || type == byte.class) {
      return 1;
    }
    if (type == char.class || type == short.class) {
      return 2;
    }
    if (type == int.class || type == float.class) {
      return 4;
    }
    if (type == long.class || type == double.class) {
      return 8;
    }
    return CdVirtualMachine.NUM_BYTES_OBJECT_REF;
  }
}
