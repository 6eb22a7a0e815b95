package rallemex.iccube.server.scheduler.definition;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The definition of a scheduler: its job definitions by uuid, and a revision number that each
 * change of a job definition increments.
 */
public class IcCubeSchedulerDefinition {

	private final Map<String, IcCubeSchedulerJobDefinition<?>> jobs = new LinkedHashMap<>();

	private int revNumber;

	public int getRevNumber() {
		return revNumber;
	}

	@Nullable
	public IcCubeSchedulerJobDefinition<?> getJobDefinition(String uuid) {
		return jobs.get(uuid);
	}

	/**
	 * Adds or replaces the job definition of the same uuid.
	 */
	public void putJobDefinition(IcCubeSchedulerJobDefinition<?> job) {
		jobs.put(job.getUuid(), job);
		revNumber++;
	}

	public void removeJobDefinition(String uuid) {
		if (jobs.remove(uuid) != null) {
			revNumber++;
		}
	}
}
