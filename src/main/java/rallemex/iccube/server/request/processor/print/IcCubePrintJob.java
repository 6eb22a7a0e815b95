/*
 * Holds the state of one print job: a random uuid, the creation time, the requesting principal, a
 * timeout normalized by the print service, a wait period, and a command-line object. Most
 * tool-specific work, such as building process arguments and rewriting HTML, is passed on to the
 * command-line object together with this job's uuid. The running Process, the expired flag and the
 * attached HttpSession sit in atomic holders, so different threads can set and read them without
 * locking. hasExpired is computed from elapsed time, while markedAsExpired is a separate flag that
 * only markAsExpired sets. Subclasses supply getChromeNavigateURL and may override file naming,
 * attachment type and widget getters.
 */
package rallemex.iccube.server.request.processor.print;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.server.scheduler.definition.AlertAttachmentType;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public abstract class IcCubePrintJob {

	
	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Data members
	//
	//////////////////////////////////////////////////////////////////////////////////


	protected final String uuid = UUID.randomUUID().toString();
	/**
	 * Built from the requesting principal in the constructor; subclasses store report state and
	 * patches on this object.
	 */
	protected final IcCubePrintServletHttpSession requestingPrincipalHttpSession;
	protected final IcCubePrintJobCommandLine commandLine;


	/**
	 * Captured at construction; hasExpired measures age from this instant.
	 */
	private final long startTimeMS = System.currentTimeMillis();
	private final OlapPrincipal requestingPrincipal;

	@Nullable
	private final String rootVersion;

	/**
	 * Holds the value returned by printService.setupTimeout, so it can differ from the constructor
	 * argument.
	 */
	private final int timeout;    // seconds - maximum duration of the processing
	private final int waitPeriodMS;  // milliseconds

	/**
	 * These three holders can be set after construction and read concurrently; each starts empty
	 * or false.
	 */
	private final AtomicReference<Process> printingProcess = new AtomicReference<>();
	private final AtomicBoolean markedAsExpired = new AtomicBoolean(false);
	private final AtomicReference<HttpSession> session = new AtomicReference<>();
	private String requestUUID;

	
	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Constructor
	//
	//////////////////////////////////////////////////////////////////////////////////
	
	
	public IcCubePrintJob(IcCubePrintService printService, String requestUUID, OlapPrincipal requestingPrincipal, @Nullable String rootVersion, int timeout, IcCubePrintJobCommandLine commandLine) {
		this.requestUUID = requestUUID;
		this.requestingPrincipal = requestingPrincipal;
		this.requestingPrincipalHttpSession = new IcCubePrintServletHttpSession(requestingPrincipal);
		this.rootVersion = rootVersion;
		// The timeout goes through the print service first; only the adjusted value is stored and
		// used by hasExpired.
		this.timeout = printService.setupTimeout(timeout);
		this.waitPeriodMS = printService.configuration.getWaitPeriodMS();
		this.commandLine = commandLine;

		final OlapTenant tenant = requestingPrincipal.getTenant();
		final String userName = requestingPrincipal.getName();
		// A principal without a tenant is logged as "none" instead of failing.
		final String tenantName = tenant != null ? tenant.getName() : "none";

		OlapLoggers.PRINT.info("[printing] create job (" + uuid + ") (user:" + userName + ") (tenant:" + tenantName + ")");
	}
	

	//////////////////////////////////////////////////////////////////////////////////
	//
	//  Getters
	//
	//////////////////////////////////////////////////////////////////////////////////
	

	public void attachHttpSession(HttpSession session) {
		this.session.set(session);
	}


	@Nullable
	public HttpSession getHttpSession() {
		return session.get();
	}


	public boolean isMF() {
		return commandLine.isMF();
	}


	public String getUuid() {
		return uuid;
	}


	public String getRequestUUID() {
		return requestUUID;
	}


	public String getCSRFToken() {
		return requestingPrincipal.getCSRFToken();
	}


	public long getStartTimeMS() {
		return startTimeMS;
	}


	/**
	 * The boundary is inclusive: with timeout 60 the limit is 60000 ms, so a job started at 1000
	 * reports expired once nowMS reaches 61000. A timeout of 0 makes every check true.
	 */
	public boolean hasExpired(long nowMS) {
		long maxAgeMS = TimeUnit.SECONDS.toMillis(timeout);
		long ageMS = nowMS - startTimeMS;

		return ageMS >= maxAgeMS;
	}


	@Nullable
	public String getRootVersion() {
		return rootVersion;
	}


	public int getTimeout() {
		return timeout;
	}


	public int getWaitPeriodMS() {
		return waitPeriodMS;
	}


	public boolean isInBrowser() {
		return false;
	}


	public abstract String getChromeNavigateURL(String listeningUrl);


	/**
	 * Always derived from the uuid, unlike getPdfName, which subclasses override with a
	 * report-based name that need not be unique.
	 */
	public String getUniquePdfFileName() {
		return "ic3report-" + uuid + ".pdf";
	}


	public String getPdfName() {
		return "ic3report-" + uuid + ".pdf";
	}


	public AlertAttachmentType getAttachmentType() {
		return AlertAttachmentType.PDF;
	}


	@Nullable
	public String getWidgetId() {
		return null;
	}


	@Nullable
	public String getWidgetFormat() {
		return null;
	}


	@Nullable
	public String getWidgetFileName() {
		return null;
	}


	public OlapPrincipal getRequestingPrincipal() {
		return requestingPrincipal;
	}


	public IcCubePrintServletHttpSession getRequestingPrincipalHttpSession() {
		return requestingPrincipalHttpSession;
	}


	/**
	 * Defaults to the requester; because the base setter does nothing, the base class never
	 * returns anything else.
	 */
	@Nullable
	public OlapPrincipal getPrintingPrincipal() {
		return requestingPrincipal;
	}


	public void setPrintingPrincipal(@Nullable OlapPrincipal printingPrincipal) {
		// no-op by default
	}


	@Nullable
	public Process getPrintingProcess() {
		return printingProcess.get();
	}


	public void setPrintingProcess(@Nullable Process printingProcess) {
		this.printingProcess.set(printingProcess);
	}


	public void markAsExpired() {
		markedAsExpired.set(true);
	}


	public boolean markedAsExpired() {
		return markedAsExpired.get();
	}


	/**
	 * The job uuid is passed so the generated URL points at this job's own command endpoint.
	 */
	public List<String> setupReportCommandLine(String listeningUrl, String wkhtmltopdf, String pdf) {
		return commandLine.setupReportCommandLine(uuid, listeningUrl, wkhtmltopdf, pdf);
	}


	public List<String> setupTestPageCommandLine(String listeningUrl, String wkhtmltopdf, String pdf) {
		return commandLine.setupTestPageCommandLine(uuid, listeningUrl, wkhtmltopdf, pdf);
	}


	public String processBodySize(String html) {
		return commandLine.processBodySize(html);
	}


	public String processOthers(String html) {
		return commandLine.processOthers(html);
	}


	public IcCubePrintJobCommandLine getCommandLine() {
		return commandLine;
	}


	@Override
	public String toString() {
		return "[" + uuid + "]";
	}
}
