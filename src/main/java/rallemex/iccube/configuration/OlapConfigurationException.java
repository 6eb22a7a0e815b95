package rallemex.iccube.configuration;

import rallemex.common.exception.CdException;

import java.text.MessageFormat;

/**
 * A configuration that cannot be used; the message starts with the error code.
 */
public class OlapConfigurationException extends CdException {

  public OlapConfigurationException(OlapConfigurationErrorCode code, Object... params) {
    super(code + " : " + MessageFormat.format(code.getPattern(), params));
  }
}
