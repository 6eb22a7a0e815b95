package rallemex.iccube.de.schlichtherle.license;

import java.util.Map;

/**
 * STAND-IN for the licensing library's verification of a licence key (the cryptographic check of
 * a signed licence file). It cannot be had here, and no licence may be valid: this stand-in
 * refuses every key.
 */
public final class LicenseVerifier {

  private LicenseVerifier() {
  }

  /**
   * @return the content of the verified licence; never, as every key is refused.
   * @throws SecurityException always.
   */
  public static Map<String, Object> verify(byte[] licenseKey) {
    throw new SecurityException("licence verification refused (" + licenseKey.length + " bytes)");
  }
}
