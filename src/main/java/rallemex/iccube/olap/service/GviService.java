package rallemex.iccube.olap.service;

import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A service the GVI requests reach by its name: it answers its parameters (read from JSON as its
 * parameter class) with a result, and runs its actions.
 */
public interface GviService<RESULT, PARAMS> {

	Logger LOGGER = OlapLoggers.SERVICE;

	void configure(IOlapServiceConfiguration configuration) throws OlapConfigurationException;

	/**
	 * Releases what the service holds (open files, ...).
	 */
	void shutdownNow();

	List<GviServiceAction> getActions();

	/**
	 * The action of that name; null when none.
	 */
	@Nullable
	GviServiceAction lookupAction(String actionName);

	String getName();

	Class<PARAMS> getParameterClass();

	/**
	 * What the server monitoring shows of the service, by caption.
	 */
	Map<String, String> getMonitoringProperties();

	@Nullable
	RESULT service(PARAMS parameters) throws Exception;
}
