package rallemex.iccube.olap.service;

/**
 * An action a service offers, run on that service.
 */
public interface GviServiceAction {

	String getName();

	void execute(GviService<?, ?> service) throws Exception;
}
