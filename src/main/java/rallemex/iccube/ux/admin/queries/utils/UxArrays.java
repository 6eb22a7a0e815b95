package rallemex.iccube.ux.admin.queries.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class UxArrays {

    /**
     * A new list of the items that accepts add and remove (unlike Arrays.asList).
     */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
