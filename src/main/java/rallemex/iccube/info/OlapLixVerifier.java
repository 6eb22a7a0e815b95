package rallemex.iccube.info;

import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.iccube.de.schlichtherle.license.LicenseVerifier;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

/**
 * Reads the licence file through the licence verification, and checks its expiry.
 */
public abstract class OlapLixVerifier {

  /**
   * @return the verified content, or an empty content (no licence) when the file is missing or
   * refused.
   */
  public static OlapLixContent read(File lixFile) {
    try {
      byte[] key = Files.readAllBytes(lixFile.toPath());
      return new OlapLixContent(LicenseVerifier.verify(key));
    } catch (IOException | RuntimeException ex) {
      OlapLoggers.GENERAL.warn("[license] no valid license [" + lixFile.getAbsolutePath() + "] : " + ex.getMessage());
      return new OlapLixContent();
    }
  }

  /**
   * Ends the process (status -2) through the handler once the licence has expired.
   */
  public static void verifyExpiryDate(CdFatalErrorHandler fatalErrorHandler, OlapLixContent content) {
    Date notAfter = content.getNotAfter();
    if (notAfter != null && new Date().after(notAfter)) {
      fatalErrorHandler.handle("license expired on " + notAfter, -2);
    }
  }
}
