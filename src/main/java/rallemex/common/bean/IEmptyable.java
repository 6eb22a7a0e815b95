package rallemex.common.bean;

/**
 * A bean that a new, empty model (e.g. the one an editor opens to create one) is set up from.
 */
public interface IEmptyable<T> {

  /**
   * Sets up the defaults of a new, empty model.
   *
   * @return this bean.
   */
  T setupForEmptyModel();
}
