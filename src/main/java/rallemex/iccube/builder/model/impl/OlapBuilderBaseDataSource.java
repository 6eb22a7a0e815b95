package rallemex.iccube.builder.model.impl;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.model.impl.reportquery.OlapReportDataSourceMeta;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A data source read from the schema XML: its name and description, and the hooks each kind of
 * source (e.g. Excel) gives for its tables, connections and wizard.
 */
@SuppressWarnings("rawtypes")
@XmlAccessorType(XmlAccessType.NONE)
public abstract class OlapBuilderBaseDataSource<C extends IOlapBuilderConnection> implements IOlapBuilderDataSource<C> {
  public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "name");
  public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "description", false);

  @XmlAttribute
  private String name;
  @XmlElement
  @Nullable
  private String description;
  /**
   * The schema file the source was read from, if any.
   */
  @Nullable
  private File xmlFile;

  protected OlapBuilderBaseDataSource() {
  }

  protected OlapBuilderBaseDataSource(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setNameAndDescription(String name, @Nullable String description) {
    this.name = name;
    this.description = description;
  }

  public void setXmlFile(@Nullable File xmlFile) {
    this.xmlFile = xmlFile;
  }

  /**
   * The XML element name of the source's class (e.g. "excelDS").
   */
  public String getTypeId() {
    XmlRootElement root = getClass().getAnnotation(XmlRootElement.class);
    return root != null ? root.name() : getClass().getSimpleName();
  }

  /**
   * The UX shows a type by the image of its id.
   */
  public String getUxTypeImage() {
    return getTypeId();
  }

  /**
   * A new source of the same kind with its defaults (e.g. the model of a wizard's properties step).
   */
  public OlapBuilderBaseDataSource<C> createEmptyDataSource() {
    try {
      return getClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException ex) {
      throw new CdRuntimeException("[builder] cannot create an empty data source of [" + getClass().getName() + "]", ex);
    }
  }

  /**
   * A blank filter keeps every table; otherwise the table name must contain it (case ignored).
   */
  protected boolean acceptTableNameForDiscoverTableNames(@Nullable String filter, String tableName) {
    return filter == null || filter.isBlank() || tableName.toLowerCase(Locale.ROOT).contains(filter.trim().toLowerCase(Locale.ROOT));
  }

  /**
   * What the reports are told of the source: its kind and description.
   */
  public OlapReportDataSourceMeta getReportDataSourceMeta() {
    return new OlapReportDataSourceMeta(getReportDataSourceType(), getReportDataSourceTypeCaption(), description);
  }

  public abstract UxBuilderDataSourceTypeGroupId getUxGroupId();

  protected abstract String getReportDataSourceType();

  protected abstract String getReportDataSourceTypeCaption();

  public abstract boolean isDiscoverTablesSupported();

  @Nullable
  public abstract List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes();

  public abstract OlapBuilderBaseDataTable<C> createEmptyDiscoverTable(String tableName);

  public abstract OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> getValidator();

  public abstract List<String> discoverAllTablesNames(C openedConnection, boolean filterSystemSchemas, @Nullable String filter);

  public abstract boolean acceptCachedTable();

  protected abstract UxBuilderDataSourceType createUxType();

  protected abstract List<UxBuilderWizardStep> createUxCreateWizardSteps();
}
