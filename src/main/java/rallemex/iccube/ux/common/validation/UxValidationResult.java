package rallemex.iccube.ux.common.validation;

import rallemex.iccube.ux.UxSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors that refused a change: each one's code and message in the user's language.
 */
public class UxValidationResult implements UxSerializable {
    private final List<Error> errors = new ArrayList<>();

    private record Error(String code, String message) implements UxSerializable {
    }

    public void addError(String code, String message) {
        errors.add(new Error(code, message));
    }
}
