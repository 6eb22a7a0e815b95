/*
 * Holds one scheduled alert job: a statement to run against a named schema, the mail to send
 * (recipients, subject, body), optional report attachment settings, and separate recipients and
 * texts for failure notices. The object is stored as XML through the JAXB annotations and as JSON
 * through write and read, which write and read only the older report fields; the v8 and
 * attachment-type fields are carried by XML alone. Parsed recipient arrays are not stored, and the
 * on-error getter falls back to the normal recipients. After XML loading, afterUnmarshal fills in
 * the attachment type for definitions that lack one.
 */
package rallemex.iccube.server.scheduler.definition;

import rallemex.common.bean.IEmptyable;
import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerCronTriggerDefinition;
import rallemex.iccube.server.scheduler.definition.trigger.IcCubeSchedulerOnDataChangedTriggerDefinition;
import rallemex.iccube.server.scheduler.validation.IcCubeSchedulerAlertJobDefinitionValidator;
import rallemex.iccube.server.scheduler.validation.IcCubeSchedulerDefinitionValidationContext;
import rallemex.iccube.validation.OlapValidator;

import jakarta.mail.internet.InternetAddress;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * An alert job definition whose XML root element is "alert"; it adds alert-specific fields and a
 * data-changed trigger option to the base scheduler job definition.
 */
@XmlRootElement(name = "alert")
public class IcCubeSchedulerAlertJobDefinition extends IcCubeSchedulerJobDefinition<IcCubeSchedulerAlertJobDefinition>
		implements JsonWriteable, IEmptyable<IcCubeSchedulerAlertJobDefinition>, IOlapBuilderJaxbListener {

	/**
	 * Each CdProperty constant names one field of this class for generic read/write access; all of
	 * them use field access except LOCALE, which is built without an access mode and so uses the
	 * library default.
	 */
	public static final CdProperty ROLE_NAME = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"roleName", CdProperty.Access.FIELD);

	public static final CdProperty LOCALE = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class, "locale");

	public static final CdProperty SCHEMA_NAME = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"schemaName", CdProperty.Access.FIELD);

	public static final CdProperty ALERT_NAME = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"alertName", CdProperty.Access.FIELD);

	public static final CdProperty ALERT_STATEMENT = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"alertStatement", CdProperty.Access.FIELD);

	public static final CdProperty ALERT_CUBE_NAME = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"alertCubeName", CdProperty.Access.FIELD);

	public static final CdProperty TO_ADDRESSES = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"toAddresses", CdProperty.Access.FIELD);

	public static final CdProperty SUBJECT = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class, "subject",
			CdProperty.Access.FIELD);

	public static final CdProperty BODY = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class, "body",
			CdProperty.Access.FIELD);

	public static final CdProperty WEB_REPORT_VERSION = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"webReportVersion", CdProperty.Access.FIELD);

	public static final CdProperty REPORT_PDF = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"reportPdf", CdProperty.Access.FIELD);

	public static final CdProperty REPORT_PDF_TIMEOUT = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"reportPdfTimeout", CdProperty.Access.FIELD);

	public static final CdProperty PAGE_SIZE = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"pageSize", CdProperty.Access.FIELD);

	public static final CdProperty PAGE_ORIENTATION = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"pageOrientation", CdProperty.Access.FIELD);

	public static final CdProperty OPTION_JS = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"optionJS", CdProperty.Access.FIELD);

	public static final CdProperty TO_ADDRESSES_ON_ERROR = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"toAddressesOnError", CdProperty.Access.FIELD);

	public static final CdProperty SUBJECT_ON_ERROR = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"subjectOnError", CdProperty.Access.FIELD);

	public static final CdProperty BODY_ON_ERROR = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"bodyOnError", CdProperty.Access.FIELD);

	public static final CdProperty V8_REPORT_PDF = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"v8reportPdf", CdProperty.Access.FIELD);

	public static final CdProperty V8_PAGE_SIZE = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"v8pageSize", CdProperty.Access.FIELD);

	public static final CdProperty V8_PAGE_ORIENTATION = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"v8pageOrientation", CdProperty.Access.FIELD);

	public static final CdProperty V8_FILE_NAME = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"v8fileName", CdProperty.Access.FIELD);

	public static final CdProperty V8_REPORT_PDF_TIMEOUT = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"v8reportPdfTimeout", CdProperty.Access.FIELD);

	public static final CdProperty ATTACHMENT_TYPE = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"attachmentType", CdProperty.Access.FIELD);

	public static final CdProperty V8_REPORT_WIDGET = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"v8reportWidget", CdProperty.Access.FIELD);

	public static final CdProperty V8_REPORT_WIDGET_EXPORT_TYPE = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"v8reportWidgetExportType", CdProperty.Access.FIELD);

	public static final CdProperty V8_REPORT_WIDGET_FILE_NAME = new CdReadWriteProperty(IcCubeSchedulerAlertJobDefinition.class,
			"v8reportWidgetFileName", CdProperty.Access.FIELD);

	/**
	 * Trigger kinds this job offers in addition to those of the base class; getTriggerDefinitions
	 * appends them to a copy of the base list.
	 */
	private static List<Object> TRIGGER_DEFINITIONS = Arrays.asList(
			new IcCubeSchedulerOnDataChangedTriggerDefinition()
	);

	/**
	 * Left null in older XML; afterUnmarshal derives it from v8reportPdf and v8reportWidget when
	 * possible, so it can still be null after loading.
	 */
	@XmlElement(name = "attachmentType", required = false)
	@Nullable
	private AlertAttachmentType attachmentType;

	@XmlElement(name = "roleName", required = false)
	@Nullable
	private String roleName;

	/**
	 * Converted to and from its XML text by CdLocaleXmlAdapter; null means no locale was chosen.
	 */
	@XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
	@XmlElement(name = "locale", required = false)
	@Nullable
	private Locale locale;

	/**
	 * Marked required for XML binding; it is also the schema returned by getSchemaForOnDataChanged
	 * and appears in log lines and default error texts.
	 */
	@XmlElement(name = "schemaName", required = true)
	private String schemaName;

	@XmlElement(name = "alertName", required = true)
	private String alertName;

	@XmlElement(name = "alertStatement", required = true)
	private String alertStatement;

	@XmlElement(name = "alertCubeName", required = false)
	@Nullable
	private String alertCubeName;

	/**
	 * The raw recipient text as stored; the parsed form is kept in parsedToAddresses, which code
	 * outside this class sets.
	 */
	@XmlElement(name = "toAddresses", required = true)
	private String toAddresses;

	@XmlElement(name = "subject", required = true)
	private String subject;

	@XmlElement(name = "body", required = true)
	private String body;

	@XmlElement(name = "webReportVersion", required = false)
	private String webReportVersion;

	@XmlElement(name = "reportPdf", required = false)
	private String reportPdf;

	@XmlElement(name = "v8reportPdf", required = false)
	private String v8reportPdf;

	/**
	 * Boxed so that "not set" can be told apart from a value; getReportPdfTimeout and
	 * getV8ReportPdfTimeout turn null into 0.
	 */
	@XmlElement(name = "reportPdfTimeout", required = false)
	@Nullable
	private Integer reportPdfTimeout;

	@XmlElement(name = "v8reportPdfTimeout", required = false)
	@Nullable
	private Integer v8reportPdfTimeout;

	/**
	 * Blank or null here means the default; getPageSize and getV8PageSize return "A4" in that
	 * case.
	 */
	@XmlElement(name = "pageSize", required = false)
	@Nullable
	private String pageSize;

	@XmlElement(name = "v8pageSize", required = false)
	@Nullable
	private String v8pageSize;

	@XmlElement(name = "v8pageOrientation", required = false)
	@Nullable
	private String v8pageOrientation;

	@XmlElement(name = "v8fileName", required = false)
	@Nullable
	private String v8fileName;

	@XmlElement(name = "pageOrientation", required = false)
	@Nullable
	private String pageOrientation;

	@XmlElement(name = "optionJS", required = false)
	@Nullable
	private String optionJS;

	@XmlElement(name = "v8reportWidget", required = false)
	@Nullable
	private String v8reportWidget;

	@XmlElement(name = "v8reportWidgetExportType", required = false)
	@Nullable
	private String v8reportWidgetExportType;

	@XmlElement(name = "v8reportWidgetFileName", required = false)
	@Nullable
	private String v8reportWidgetFileName;

	@XmlElement(name = "toAddressesOnError", required = false)
	@Nullable
	private String toAddressesOnError;

	@XmlElement(name = "subjectOnError", required = false)
	@Nullable
	private String subjectOnError;

	@XmlElement(name = "bodyOnError", required = false)
	@Nullable
	private String bodyOnError;

	/**
	 * Not written to XML; it is empty until setParsedToAddresses is called and is also the
	 * fallback for the on-error recipients.
	 */
	@XmlTransient
	private InternetAddress[] parsedToAddresses;

	/**
	 * Null means "use the normal recipients"; see getParsedToAddressesOnError.
	 */
	@XmlTransient
	private InternetAddress[] parsedToAddressesOnError;

	@Override
	public IcCubeSchedulerAlertJobDefinition setupForEmptyModel() {
		// A newly created empty alert starts with a cron trigger.
		trigger = new IcCubeSchedulerCronTriggerDefinition();
		return this;
	}

	public IcCubeSchedulerAlertJobDefinition setupForDev() {
		alertName = "Limit Check";
		// Sample setup: a named alert checked by a data-changed trigger with an interval of 1 day.
		trigger = new IcCubeSchedulerOnDataChangedTriggerDefinition(1, TimeUnit.DAYS);
		return this;
	}

	@Override
	public OlapValidator<IcCubeSchedulerDefinitionValidationContext, IcCubeSchedulerDefinition, IcCubeSchedulerAlertJobDefinition> getValidator() {
		return new IcCubeSchedulerAlertJobDefinitionValidator();
	}

	@Override
	public List<Object> getTriggerDefinitions() {
		// Copies the base list before appending, so neither the base result nor the shared
		// TRIGGER_DEFINITIONS list is changed; the extra kinds come after the base ones.
		List<Object> triggers = new ArrayList<>(super.getTriggerDefinitions());
		triggers.addAll(TRIGGER_DEFINITIONS);
		return triggers;
	}

	@Override
	@Nullable
	public String getSchemaForOnDataChanged() {
		// The data-changed trigger watches the same schema the alert statement runs against.
		return schemaName;
	}

	@Nullable
	public String getRoleName() {
		return roleName;
	}

	@Nullable
	public Locale getLocale() {
		return locale;
	}

	@Nullable
	public String getLocaleName() {
		// Uses Locale.toString, so a locale built from "fr" and "BE" gives "fr_BE"; null when no
		// locale is set.
		return locale != null ? locale.toString() : null;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getAlertName() {
		return alertName;
	}

	public String getAlertStatement() {
		return alertStatement;
	}

	@Nullable
	public String getAlertCubeName() {
		return alertCubeName;
	}

	public String getToAddresses() {
		return toAddresses;
	}

	@Nullable
	public InternetAddress[] getParsedToAddresses() {
		return parsedToAddresses;
	}

	public void setParsedToAddresses(InternetAddress[] parsedToAddresses) {
		this.parsedToAddresses = parsedToAddresses;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public String getWebReportVersion() {
		return webReportVersion;
	}

	public boolean hasReportPdf() {
		// True if either the older or the v8 report field holds non-blank text; a value of only
		// spaces counts as absent for both.
		return CdStringUtils.isNotNullAndNotBlank(reportPdf) || CdStringUtils.isNotNullAndNotBlank(v8reportPdf);
	}

	public String getV8ReportPdf() {
		return v8reportPdf;
	}

	@Nullable
	public String getV8ReportWidget() {
		return v8reportWidget;
	}

	@Nullable
	public String getV8ReportWidgetExportType() {
		return v8reportWidgetExportType;
	}

	@Nullable
	public String getV8ReportWidgetFileName() {
		return v8reportWidgetFileName;
	}

	public AlertAttachmentType getAttachmentType() {
		return attachmentType;
	}

	public String getReportPdf() {
		return reportPdf;
	}

	public int getReportPdfTimeout() {
		// An unset timeout is reported as 0; for example, null gives 0 and 30 gives 30.
		if (reportPdfTimeout != null) {
			return reportPdfTimeout;
		}
		return 0;
	}

	public int getV8ReportPdfTimeout() {
		if (v8reportPdfTimeout != null) {
			return v8reportPdfTimeout;
		}
		return 0;
	}

	public String getPageSize() {
		// Falls back to "A4" when the stored value is null or blank; the JSON writer uses this
		// getter, so JSON always contains a page size.
		return CdStringUtils.isNotNullAndNotBlank(pageSize) ? pageSize : "A4";
	}

	public String getPageOrientation() {
		// Defaults to "Portrait" and keeps the stored case, unlike getV8PageOrientation, which
		// lowercases its result.
		return CdStringUtils.isNotNullAndNotBlank(pageOrientation) ? pageOrientation : "Portrait";
	}

	/**
	 * The four margin getters do not read any field; each one returns the value passed by the
	 * caller.
	 */
	public double getMarginTop(double defaultValue) {
		return defaultValue;
	}

	public double getMarginRight(double defaultValue) {
		return defaultValue;
	}

	public double getMarginBottom(double defaultValue) {
		return defaultValue;
	}

	public double getMarginLeft(double defaultValue) {
		return defaultValue;
	}

	public String getV8PageSize() {
		return CdStringUtils.isNotNullAndNotBlank(v8pageSize) ? v8pageSize : "A4";
	}

	public String getV8PageOrientation() {
		// The result is always lowercased: "Landscape" becomes "landscape", and a missing value
		// gives "portrait".
		return (CdStringUtils.isNotNullAndNotBlank(v8pageOrientation) ? v8pageOrientation : "Portrait").toLowerCase();
	}

	@Nullable
	public String getV8FileName() {
		return v8fileName;
	}

	@Nullable
	public String getOptionJS() {
		return optionJS;
	}

	@Nullable
	public String getToAddressesOnError() {
		return toAddressesOnError;
	}

	@Nullable
	public InternetAddress[] getParsedToAddressesOnError() {
		// Returns the error recipients when they were set, otherwise the normal parsed recipients,
		// which may themselves be null.
		if (parsedToAddressesOnError != null) {
			return parsedToAddressesOnError;
		}
		return parsedToAddresses;
	}

	public void setParsedToAddressesOnError(InternetAddress[] parsedToAddressesOnError) {
		this.parsedToAddressesOnError = parsedToAddressesOnError;
	}

	@Nullable
	public String getSubjectOnError() {
		return subjectOnError;
	}

	@Nullable
	public String getBodyOnError() {
		return bodyOnError;
	}

	/**
	 * A non-blank subjectOnError is returned unchanged; the error argument does not enter the
	 * subject.
	 */
	public String getSubjectOnErrorX(@Nullable String error) {
		if (CdStringUtils.isNotNullAndNotBlank(subjectOnError)) {
			return subjectOnError;
		}

		// Default subject built from the alert and schema names, for example "icCube Alert
		// Processing Error : Limit Check (Sales)".
		return String.format("icCube Alert Processing Error : %s (%s)", alertName, schemaName);
	}

	public String getBodyOnErrorX(@Nullable String error) {
		// A non-blank bodyOnError is returned unchanged, so the error text is then left out of the
		// message.
		if (CdStringUtils.isNotNullAndNotBlank(bodyOnError)) {
			return bodyOnError;
		}

		// The note that the alert has been disabled is added only when isContinueOnError is false,
		// and "n/a" replaces a null or blank error text.
		return String.format(
				"The processing of the alert has failed%s.\n\nPlease consult your icCube administrator for more details.\n\nSchema : %s\nAlert  : %s\nError  : %s",
				isContinueOnError() ? "" : " (the alert has been * disabled *)",
				schemaName,
				alertName,
				CdStringUtils.isNotNullAndNotBlank(error) ? error : "n/a"
		);
	}

	@Override
	public String getInfoForLogging() {
		// With the prefix the output holds two spaces, for example "(disabled)  schema:Sales
		// alert:Limit Check".
		String disabled = !isEnabled() ? "(disabled) " : "";
		return disabled + " schema:" + schemaName + " alert:" + alertName;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void write(JsonWriter writer) {
		// The base fields are written first; every field added here is preceded by a comma, so the
		// base write must already have written at least one field into the same object.
		super.write(writer);

		// Values come from the getters, not the fields, so an unset page size is written as "A4",
		// orientation as "Portrait" and timeout as 0, and read then loads these as real values.
		writer
				.write(",").write("roleName", getRoleName())
				.write(",").write("locale", getLocaleName())
				.write(",").write("schemaName", getSchemaName())
				.write(",").write("alertName", getAlertName())
				.write(",").write("alertStatement", getAlertStatement())
				.write(",").write("alertCubeName", getAlertCubeName())
				.write(",").write("toAddresses", getToAddresses())
				.write(",").write("subject", getSubject())
				.write(",").write("body", getBody())
				.write(",").write("webReportVersion", getWebReportVersion())
				.write(",").write("reportPdf", getReportPdf())
				.write(",").write("reportPdfTimeout", getReportPdfTimeout())
				.write(",").write("pageSize", getPageSize())
				.write(",").write("pageOrientation", getPageOrientation())
				.write(",").write("optionJS", getOptionJS())
				.write(",").write("toAddressesOnError", getToAddressesOnError())
				.write(",").write("subjectOnError", getSubjectOnError())
				.write(",").write("bodyOnError", getBodyOnError())
		;
	}

	@Override
	public void read(JsonReader reader) {
		// The base fields are read first, in step with write.
		super.read(reader);

		// Reads the same keys that write emits; the v8 fields, attachmentType and the parsed
		// addresses are not touched and keep whatever values they had before.
		roleName = reader.readString("roleName");
		locale = reader.readLocale("locale");
		schemaName = reader.readString("schemaName");
		alertName = reader.readString("alertName");
		alertStatement = reader.readString("alertStatement");
		alertCubeName = reader.readString("alertCubeName");
		toAddresses = reader.readString("toAddresses");
		subject = reader.readString("subject");
		body = reader.readString("body");
		reportPdf = reader.readString("reportPdf");
		webReportVersion = reader.readString("webReportVersion");
		reportPdfTimeout = reader.readInt("reportPdfTimeout");
		pageSize = reader.readString("pageSize");
		pageOrientation = reader.readString("pageOrientation");
		optionJS = reader.readString("optionJS");
		toAddressesOnError = reader.readString("toAddressesOnError");
		subjectOnError = reader.readString("subjectOnError");
		bodyOnError = reader.readString("bodyOnError");
	}

	/**
	 * JAXB marshal callback; nothing needs preparing before writing XML.
	 */
	public void beforeMarshal() {
	}

	public void afterUnmarshal() {
		// Runs only when the XML had no attachment type: a non-blank v8reportPdf gives WIDGET if
		// v8reportWidget is set and PDF otherwise; with no v8reportPdf the type stays null.
		if (attachmentType == null) {
			if (CdStringUtils.isNotNullAndNotBlank(v8reportPdf)) {
				attachmentType = CdStringUtils.isNullOrBlank(v8reportWidget) ? AlertAttachmentType.PDF : AlertAttachmentType.WIDGET;
			}
		}
	}
}
