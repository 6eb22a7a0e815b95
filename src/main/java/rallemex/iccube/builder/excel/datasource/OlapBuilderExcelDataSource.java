/*
 * Describes an Excel data source: a workbook path and a without-formulas flag, bound to XML as
 * excelDS with the path in an excelFileName element and the flag in an excelWithoutFormulas
 * attribute. createConnection evaluates the stored path through the root file system and hands it,
 * with the flag, to a new OlapBuilderExcelConnection. The sheet names of an opened connection then
 * serve as the discovered table names. The creation wizard collects a name step and a properties
 * step, and its validate opens and closes a trial connection so a file that cannot be read is
 * reported during the wizard.
 */
package rallemex.iccube.builder.excel.datasource;

import rallemex.common.collection.CdFilter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateDataSourceWizardSteps;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderDataSourceNameForm;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unchecked", "rawtypes"})
@XmlRootElement(name = "excelDS")
public class OlapBuilderExcelDataSource extends OlapBuilderBaseDataSource<OlapBuilderExcelConnection> {
  // Editable property for the file path; it reports File as the type for its default editor.
  public static final CdProperty FILE = new CdReadWriteProperty(OlapBuilderExcelDataSource.class, "excelFile") {
    @Override
    public Class<?> getTypeForDefaultEditor() {
      return File.class;
    }
  };
  // Its property name matches the XML attribute that holds the flag.
  public static final CdProperty WITHOUT_FORMULAS = new CdReadWriteProperty(OlapBuilderExcelDataSource.class, "excelWithoutFormulas");


  @XmlElement(name = "excelFileName", required = true)
  private String excelFile;
  @XmlAttribute(name = "excelWithoutFormulas", required = false)
  private boolean excelWithoutFormulas;

  // JAXB builds instances through this no-arg constructor; when the attribute is absent the field
  // keeps this true default, so connections try the streaming reader.
  public OlapBuilderExcelDataSource() {
    excelWithoutFormulas = true;
  }

  public OlapBuilderExcelDataSource(String excelFileName) {
    this(null, excelFileName);
  }

  // This constructor does not set the flag, so it stays false and connections built from such an
  // instance load the full workbook with formulas.
  public OlapBuilderExcelDataSource(@Nullable File xmlFile, String excelFile) {
    super(excelFile);
    this.excelFile = excelFile;
    setXmlFile(xmlFile);
  }

  // -----------------------------------------------------------------------------------------------------------------------
  // Model
  // -----------------------------------------------------------------------------------------------------------------------
  @Override
  public UxBuilderDataSourceTypeGroupId getUxGroupId() {
    return UxBuilderDataSourceTypeGroupId.dsTypeGroupFiles;
  }

  @Override
  protected String getReportDataSourceType() {
    return "excel";
  }

  @Override
  protected String getReportDataSourceTypeCaption() {
    return "Excel";
  }

  @Override
  public boolean isDiscoverTablesSupported() {
    return true;
  }

  @Nullable
  @Override
  public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
    return null;
  }

  @Override
  public OlapBuilderExcelConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
    final OlapFileSystem fs = context.getRootFileSystem();
    // The stored name is evaluated by the root file system before use; the connection receives the
    // evaluated result, not the raw value.
    String evaluatedFile = fs.evalPropertyForCubesLocation(excelFile);
    // The flag is passed as withoutFormulas; true makes the connection try the streaming reader
    // first.
    return new OlapBuilderExcelConnection(this, evaluatedFile, excelWithoutFormulas);
  }

  @Override
  public OlapBuilderBaseDataTable<OlapBuilderExcelConnection> createEmptyDiscoverTable(String tableName) {
    return new OlapBuilderExcelDataTable(tableName);
  }

  public String getExcelFile() {
    return excelFile;
  }

  @Override
  public OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> getValidator() {
    return new OlapBuilderExcelDataSourceValidator();
  }

  @Override
  public List<String> discoverAllTablesNames(OlapBuilderExcelConnection openedConnection, boolean filterSystemSchemas, @Nullable String filter) {
    // Each sheet counts as a table, and every sheet name is tested with
    // acceptTableNameForDiscoverTableNames against the given filter.
    CdFilter<String> cdFilter = sheetName -> acceptTableNameForDiscoverTableNames(filter, sheetName);
    return openedConnection.getSheetNames(cdFilter);
  }

  @Override
  public boolean acceptCachedTable() {
    return false;
  }

  public boolean isWithoutFormulas() {
    return excelWithoutFormulas;
  }

  // -----------------------------------------------------------------------------------------------------------------------
  // UX Meta
  // -----------------------------------------------------------------------------------------------------------------------
  @Override
  protected UxBuilderDataSourceType createUxType() {
    String id = getTypeId();
    return new UxBuilderDataSourceType(id, getUxTypeImage(), () -> new UxBuilderCreateTypedDataSourceWizard(id, createUxCreateWizardSteps()) {
      @Override
      public UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep) {
        // The step indices follow createUxCreateWizardSteps: index 0 is the name form, index 1 the
        // data source whose properties the user edited.
        UxBuilderDataSourceNameForm name = (UxBuilderDataSourceNameForm) steps.get(0).getModel();
        OlapBuilderExcelDataSource props = (OlapBuilderExcelDataSource) steps.get(1).getModel();
        // Name and description are copied from the first step because the properties step excludes
        // them.
        props.setNameAndDescription(name.getName(), name.getDescription());
        IOlapBuilderConnection conn = null;
        try {
          // With forceRefresh true, the connection is opened only to prove the file can be read,
          // and it is closed in finally whether that succeeds or fails.
          conn = props.createConnection(context, true);
          conn.openForCheckConnection(context);
          return new UxBuilderWizardValidation(activeStep);
        } catch (OlapBuilderErrorException ex) {
          OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] datasource validation error", ex);
          // The error is logged and rethrown so the wizard reports it; conn stays null if
          // createConnection itself threw, which the null check in finally covers.
          throw ex;
        } finally {
          if (conn != null) {
            conn.close();
          }
        }
      }
    });
  }

  @Override
  protected List<UxBuilderWizardStep> createUxCreateWizardSteps() {
    List<UxBuilderWizardStep> steps = new ArrayList<>();
    steps.add(UxBuilderCreateDataSourceWizardSteps.name());
    // The second step edits a fresh empty data source with NAME and DESCRIPTION hidden, since the
    // first step captures them.
    steps.add(UxBuilderCreateDataSourceWizardSteps.propsExclude(true, createEmptyDataSource(), NAME, DESCRIPTION));
    return steps;
  }


}
