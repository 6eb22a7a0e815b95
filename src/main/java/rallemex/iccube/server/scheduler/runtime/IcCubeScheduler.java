/*
 * Keeps the job definitions of one scheduler kind in memory and on disk, one XML file per job, and
 * checks every change for a user and, when given, the revision it was made on. The constructor
 * resolves the kind's subdirectory, builds the JAXB context of the kind's definition class and
 * loads the files already there. saveJobDefinitionX and deleteJobDefinitionX write or remove the
 * file first and only then update the shared definition and the map of runtime jobs, so a failed
 * disk step leaves memory as it was. The accessors and both changes are synchronized on the
 * scheduler, so callers see the definition and the jobs map in step.
 */
package rallemex.iccube.server.scheduler.runtime;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerDefinition;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerJobDefinition;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionError;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionErrorCode;
import rallemex.iccube.server.scheduler.errors.IcCubeSchedulerDefinitionErrorException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The jobs of one kind: their definitions by uuid, stored one XML file a job
 * ({@code <scheduler directory>/<kind>/<uuid>.xml}, e.g. {@code data/scheduler/alerts/...}) and
 * read back when the scheduler is created; a revision number that each change increments; the
 * runtime job of each definition.
 */
public class IcCubeScheduler {

  private final IcCubeSchedulerKind kind;
  private final File directory;
  private final OlapFileSystem files;
  private final JAXBContext jaxb;
  /**
   * Holds the definitions by uuid and the revision number; load, save and delete update it
   * together with jobs, so both always have the same uuids.
   */
  private final IcCubeSchedulerDefinition definition = new IcCubeSchedulerDefinition();
  /**
   * The runtime job of each definition, keyed by the same uuid; a runtime job outlives a save of
   * its uuid, so its latest request uuid is kept.
   */
  private final Map<String, IcCubeScheduledJob> jobs = new HashMap<>();

  public IcCubeScheduler(IcCubeSchedulerKind kind, OlapDirectories directories) {
    this.kind = kind;
    // The directory name is the kind's name in lower case, e.g. ALERTS gives the subdirectory
    // "alerts".
    this.directory = new File(directories.getSchedulerDirectory__(), kind.name().toLowerCase());
    this.files = OlapFileSystem.createFileSystem(directories.getVfs(), directory);
    try {
      // The context is bound to the kind's definition class only, so files are read and written as
      // that class; a mapping failure aborts the scheduler's creation.
      this.jaxb = JAXBContext.newInstance(kind.getDefinitionClass());
    } catch (JAXBException ex) {
      throw new CdRuntimeException("[" + kind + "] scheduler: cannot map its job definitions to XML", ex);
    }
    // Called last because load uses the JAXB context, the directory and the definition set above.
    load();
  }

  /**
   * One scheduler per kind, as the engine creates them.
   */
  public static Map<IcCubeSchedulerKind, IcCubeScheduler> createSchedulers(OlapDirectories directories) {
    // An EnumMap iterates in the enum's order; if any scheduler fails to load its mapping the
    // exception propagates and no map is returned.
    Map<IcCubeSchedulerKind, IcCubeScheduler> schedulers = new EnumMap<>(IcCubeSchedulerKind.class);
    for (IcCubeSchedulerKind kind : IcCubeSchedulerKind.values()) {
      schedulers.put(kind, new IcCubeScheduler(kind, directories));
    }
    return schedulers;
  }

  private void load() {
    // File.listFiles returns null when the directory does not exist or cannot be read, e.g. before
    // the first save of this kind; nothing is loaded then.
    File[] xmls = directory.listFiles((dir, name) -> name.endsWith(".xml"));
    if (xmls == null) {
      return;
    }
    // Sorting by path makes the order in which definitions are put into the definition the same on
    // every start.
    Arrays.sort(xmls);
    for (File xml : xmls) {
      try {
        Unmarshaller unmarshaller = jaxb.createUnmarshaller();
        // Gives each unmarshalled object that implements IOlapBuilderJaxbListener its
        // afterUnmarshal hook, the counterpart of the beforeMarshal hook used when saving.
        unmarshaller.setListener(new Unmarshaller.Listener() {
          @Override
          public void afterUnmarshal(Object target, Object parent) {
            if (target instanceof IOlapBuilderJaxbListener listener) {
              listener.afterUnmarshal();
            }
          }
        });
        // A file whose root is not a job definition fails this cast; the RuntimeException is
        // caught below like a JAXB error.
        IcCubeSchedulerJobDefinition<?> job = (IcCubeSchedulerJobDefinition<?>) unmarshaller.unmarshal(xml);
        List<IcCubeSchedulerDefinitionError> errors = job.validate(definition);
        // Unlike saveJobDefinitionX, which refuses a definition with errors, a stored definition
        // with errors is only logged and still loaded.
        if (!errors.isEmpty()) {
          OlapLoggers.SCHEDULER.warn("[" + kind + "] job " + job.getInfoForLogging() + " has errors " + errors);
        }
        definition.putJobDefinition(job);
        jobs.put(job.getUuid(), new IcCubeScheduledJob(job));
      } catch (JAXBException | RuntimeException ex) {
        OlapLoggers.SCHEDULER.error("[" + kind + "] cannot read the job definition " + xml, ex);
      }
    }
  }

  public synchronized int getCurrentRevNumber(OlapRuntimeContext context) {
    return definition.getRevNumber();
  }

  @Nullable
  public synchronized IcCubeSchedulerJobDefinition<?> getScheduleJobDefinition(OlapRuntimeContext context, String uuid) {
    return definition.getJobDefinition(uuid);
  }

  @Nullable
  public synchronized IcCubeScheduledJob getScheduledJob(OlapRuntimeContext context, String uuid) {
    return jobs.get(uuid);
  }

  /**
   * Validates the job definition and stores it (a new one or in place of the one of its uuid).
   *
   * @param revNumber when not null, the revision the user's change was made on: refused when the
   *                  definitions changed since.
   * @return the new revision number.
   */
  public synchronized int saveJobDefinitionX(OlapRuntimeContext context, String user, @Nullable Integer revNumber, IcCubeSchedulerJobDefinition<?> job)
          throws IcCubeSchedulerDefinitionErrorException {
    // The user and revision are checked before validation, so a stale revision is reported even
    // when the definition also has errors.
    checkChange(user, revNumber);
    List<IcCubeSchedulerDefinitionError> errors = job.validate(definition);
    if (!errors.isEmpty()) {
      // All validation errors are thrown together; getError of the exception gives the first.
      throw new IcCubeSchedulerDefinitionErrorException(errors);
    }
    // The file name is the uuid plus ".xml", so saving an existing uuid overwrites its file.
    File xml = files.create(job.getUuid() + ".xml").__getUnderlying();
    try {
      // Creates the kind's directory on the first save when load found none.
      xml.getParentFile().mkdirs();
      Marshaller marshaller = jaxb.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      // Gives each object implementing IOlapBuilderJaxbListener its beforeMarshal hook before it
      // is written.
      marshaller.setListener(new Marshaller.Listener() {
        @Override
        public void beforeMarshal(Object source) {
          if (source instanceof IOlapBuilderJaxbListener listener) {
            listener.beforeMarshal();
          }
        }
      });
      marshaller.marshal(job, xml);
    } catch (JAXBException ex) {
      // On a write failure memory is not changed, since the definition and jobs are only updated
      // after the file is written; the caller gets SAVE_ERROR with the uuid.
      OlapLoggers.SCHEDULER.error("[" + kind + "] cannot write " + xml, ex);
      throw new IcCubeSchedulerDefinitionErrorException(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.SAVE_ERROR, job.getUuid()));
    }
    definition.putJobDefinition(job);
    // An existing runtime job only gets the new definition, keeping its latest request uuid; a new
    // uuid gets a new runtime job.
    IcCubeScheduledJob scheduled = jobs.get(job.getUuid());
    if (scheduled != null) {
      scheduled.setDefinition(job);
    } else {
      jobs.put(job.getUuid(), new IcCubeScheduledJob(job));
    }
    OlapLoggers.SCHEDULER.info("[" + kind + "] " + user + " saved " + job.getInfoForLogging());
    // Returned after putJobDefinition, so it is the revision the next change of this user must
    // give.
    return definition.getRevNumber();
  }

  /**
   * Deletes the job definition, its file and its runtime job.
   *
   * @param revNumber when not null, the revision the user's change was made on: refused when the
   *                  definitions changed since.
   */
  public synchronized void deleteJobDefinitionX(OlapRuntimeContext context, String user, @Nullable Integer revNumber, String uuid)
          throws IcCubeSchedulerDefinitionErrorException {
    checkChange(user, revNumber);
    IcCubeSchedulerJobDefinition<?> job = definition.getJobDefinition(uuid);
    // An unknown uuid is refused with JOB_UNKNOWN before any file is touched.
    if (job == null) {
      throw new IcCubeSchedulerDefinitionErrorException(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.JOB_UNKNOWN, uuid));
    }
    File xml = files.create(uuid + ".xml").__getUnderlying();
    // A file that is already gone is not an error; only a failed delete of an existing file gives
    // DELETE_ERROR, and then memory keeps the job.
    if (xml.exists() && !xml.delete()) {
      throw new IcCubeSchedulerDefinitionErrorException(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.DELETE_ERROR, uuid));
    }
    // Memory is updated only after the file is gone, so a restart cannot load a deleted job back.
    definition.removeJobDefinition(uuid);
    jobs.remove(uuid);
    OlapLoggers.SCHEDULER.info("[" + kind + "] " + user + " deleted " + job.getInfoForLogging());
  }

  /**
   * A change is made by a known user, on the current revision when one is given.
   */
  private void checkChange(String user, @Nullable Integer revNumber) throws IcCubeSchedulerDefinitionErrorException {
    // A null or blank user is refused first, with the kind's name as detail.
    if (CdStringUtils.isNullOrBlank(user)) {
      throw new IcCubeSchedulerDefinitionErrorException(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.USER_MISSING, kind.name()));
    }
    // The Integer is unboxed and compared as a number; e.g. a change made on revision 4 while the
    // definition is at 5 is refused with the detail "4 / 5".
    if (revNumber != null && revNumber != definition.getRevNumber()) {
      throw new IcCubeSchedulerDefinitionErrorException(new IcCubeSchedulerDefinitionError(IcCubeSchedulerDefinitionErrorCode.REVISION_CHANGED,
              revNumber + " / " + definition.getRevNumber()));
    }
  }
}
