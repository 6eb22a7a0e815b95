package rallemex.common.exception.programming;

import rallemex.common.exception.CdRuntimeException;

/**
 * A state the code rules out was reached: a programming error.
 */
public class CdShouldNotBeHereProgrammingException extends CdRuntimeException {

  public CdShouldNotBeHereProgrammingException() {
    super("should not be here");
  }
}
