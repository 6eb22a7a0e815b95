package rallemex.iccube.builder.googlesearchconsole.datasource;

import com.google.api.services.searchconsole.v1.SearchConsole;

import rallemex.common.xml.CdLocalDateXmlAdapter;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

/**
 * A Search Console property (domain) read with a service account: the path of its JSON key file,
 * the dates to read (start: a month ago, end: today when not set) and the row limit of a request.
 */
@XmlRootElement(name = "GSCDataSource")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderGoogleSearchConsole4DataSource implements IOlapBuilderDataSource<OlapBuilderGoogleSearchConsoleConnection> {

    /**
     * System property: the root URL of the Search Console API (its default is Google's).
     */
    public static final String ROOT_URL_PROPERTY = "olap.googleSearchConsole.rootUrl";

    @XmlAttribute
    private String name;
    @XmlAttribute(required = true)
    private String domain;
    @XmlAttribute(required = true)
    private String serviceAccountPrivateKey;
    @XmlAttribute
    @Nullable
    private Integer rowLimit;
    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute
    @Nullable
    private LocalDate startDate;
    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute
    @Nullable
    private LocalDate endDate;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public OlapBuilderGoogleSearchConsoleConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
        return new OlapBuilderGoogleSearchConsoleConnection(this);
    }

    public String getDomain() {
        return domain;
    }

    /**
     * The path of the service account's JSON key file (${...} parameters allowed).
     */
    public String getServiceAccountPrivateKey() {
        return serviceAccountPrivateKey;
    }

    @Nullable
    public Integer getRowLimit() {
        return rowLimit;
    }

    @Nullable
    public LocalDate getStartDate() {
        return startDate;
    }

    @Nullable
    public LocalDate getEndDate() {
        return endDate;
    }

    String getRootUrl() {
        return System.getProperty(ROOT_URL_PROPERTY, SearchConsole.DEFAULT_ROOT_URL);
    }
}
