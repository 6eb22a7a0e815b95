/*
 * Builds a validation result from scheduler definition errors, one entry per error in the order
 * they are given.
 */
package rallemex.iccube.ux.common.utils;

import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionError;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.validation.UxValidationResult;

public abstract class UxUtils {

    /**
     * The validation result of the errors, their messages translated by the babylon.
     */
    public static UxValidationResult setupValidationResult(UxQueryContext context, OlapBabylonService babylon, IcCubeSchedulerDefinitionError... errors) {
        final UxValidationResult result = new UxValidationResult();
        // Each entry's code is the name of the error's code constant, and its message is the error
        // rendered through the given babylon; with no errors the result holds none.
        for (IcCubeSchedulerDefinitionError error : errors) {
            result.addError(error.getCode().name(), error.asMessage(babylon));
        }
        return result;
    }
}
