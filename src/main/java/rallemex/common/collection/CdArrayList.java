package rallemex.common.collection;

import java.util.ArrayList;

/**
 * The common layer's array list.
 */
public class CdArrayList<E> extends ArrayList<E> {
}
