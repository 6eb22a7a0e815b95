package rallemex.iccube.validation;

/**
 * Validates a definition (ME) that belongs to an owner, reporting the errors into the context.
 */
public interface OlapValidator<CONTEXT, OWNER, ME> {

  void validate(CONTEXT context, OWNER owner, ME me);
}
