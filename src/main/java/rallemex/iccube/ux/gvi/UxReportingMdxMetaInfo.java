package rallemex.iccube.ux.gvi;

import rallemex.iccube.ux.UxSerializable;

import java.util.List;
import java.util.Map;

/**
 * The MDX editor's meta info: the function names, and the documentation link fragments (resolved
 * against the root URL) of functions, cell properties and keywords, keyed by lower-cased name.
 */
public class UxReportingMdxMetaInfo implements UxSerializable
{
    private final String rootURL;
    private final List<String> functions;
    private final Map<String, String> functionsLinks;
    private final Map<String, String> cellProperties;
    private final Map<String, String> customLinks;

    public UxReportingMdxMetaInfo(String rootURL, List<String> functions, Map<String, String> functionsLinks,
                                  Map<String, String> cellProperties, Map<String, String> customLinks)
    {
        this.rootURL = rootURL;
        this.functions = functions;
        this.functionsLinks = functionsLinks;
        this.cellProperties = cellProperties;
        this.customLinks = customLinks;
    }
}
