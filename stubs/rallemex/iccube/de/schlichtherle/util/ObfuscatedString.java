package rallemex.iccube.de.schlichtherle.util;

/**
 * STAND-IN for a licensing library's obfuscated-string class (repackaged in the original build).
 * The code hides some of its own strings as encoded longs; this stand-in decodes nothing: it keeps
 * the longs and its {@code toString()} answers a neutral placeholder, never the hidden text.
 */
public final class ObfuscatedString {

  private final long[] obfuscated;

  public ObfuscatedString(long[] obfuscated) {
    this.obfuscated = obfuscated.clone();
  }

  @Override
  public String toString() {
    return "[hidden message #" + Integer.toHexString(Long.hashCode(obfuscated[0])) + "] ";
  }
}
