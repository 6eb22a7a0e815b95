/*
 * Supplies the Search Console API client for a data source's connection. Opening and closing keep
 * no state. Each getSearchConsole call reads the service-account key file named by the data
 * source, scopes the credential to read-only webmasters access and builds a new client against the
 * data source's root URL. main runs one standalone query with a fixed key path, date range and
 * dimensions.
 */
package rallemex.iccube.builder.googlesearchconsole.datasource;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.searchconsole.v1.SearchConsole;
import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryRequest;
import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryResponse;

import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OlapBuilderGoogleSearchConsoleConnection
        extends OlapBuilderAbstractConnection<OlapBuilderGoogleSearchConsole4DataSource> {

    /**
     * Shared by every client built in this class.
     */
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    public static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    public static final String APPLICATION_NAME = "icCube Local App";

    public OlapBuilderGoogleSearchConsoleConnection(
            OlapBuilderGoogleSearchConsole4DataSource dataSource
    ) {
        super(dataSource);
    }

    /**
     * Nothing to open: the credentials are loaded per client in createDataClient.
     */
    @Override
    protected void onOpen(
            OlapRuntimeContext context
    ) throws OlapBuilderErrorException {

    }

    private SearchConsole createDataClient() {
        // The private-key setting goes through CdXmlParametersUtils.replace, and the result is
        // used as the path of a service-account key file.
        String secret =
                CdXmlParametersUtils.replace(dataSource.getServiceAccountPrivateKey());
        // try-with-resources closes the key file once the credential has been read; a missing file
        // or an unreadable key becomes an IO_ERROR.
        try (FileInputStream secretStream = new FileInputStream(secret)) {
            List<String> scopes = Collections.singletonList("https://www.googleapis.com/auth/webmasters.readonly");
            GoogleCredential credentials =
                    GoogleCredential
                            .fromStream(secretStream)
                            .createScoped(scopes);
            // setRootUrl points the client at the base URL configured on the data source.
            return new SearchConsole.Builder(HTTP_TRANSPORT, JSON_FACTORY, credentials)
                            .setApplicationName(APPLICATION_NAME)
                            .setRootUrl(dataSource.getRootUrl())
                            .build();
        } catch (IOException e) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, e);
        }
    }

    @Override
    protected void onClose() {

    }

    /**
     * Builds a new client on every call, so the key file is read again each time; the row reader
     * calls this once per window.
     */
    public SearchConsole getSearchConsole() {
        return createDataClient();
    }


    /**
     * Standalone query over a fixed date range with page, query and date dimensions and a
     * 25,000-row limit, using the client's default root URL.
     */
    public static void main(
            final String[] args
    ) throws Exception {
        String key = "/Users/sample-user/keys/service-account.json";
        List<String> scopes = Collections.singletonList("https://www.googleapis.com/auth/webmasters.readonly");
        GoogleCredential credentials =
                GoogleCredential
                        .fromStream(new FileInputStream(key))
                        .createScoped(scopes);
        SearchConsole service = new SearchConsole.Builder(HTTP_TRANSPORT, JSON_FACTORY, credentials)
                .setApplicationName(APPLICATION_NAME)
                .build();

        SearchConsole.Searchanalytics searchAnalytics = service.searchanalytics();
        SearchAnalyticsQueryRequest queryRequest = new SearchAnalyticsQueryRequest();
        queryRequest.setStartDate("2024-01-01");
        queryRequest.setEndDate("2025-01-01");
        queryRequest.setRowLimit(25_000);
        List<String> dimensions = Arrays.asList("page","query","date");
        queryRequest.setDimensions(dimensions);
        SearchAnalyticsQueryResponse response =
                searchAnalytics.query("https://www.site.example/", queryRequest).execute();
        int i = 0;
    }
}
