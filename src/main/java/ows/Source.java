/*
 * Describes one OGC service and owns its HTTP client and capabilities cache. getHttpClient builds
 * the client lazily from the login settings, and every login setter drops it, so the next request
 * uses the new credentials. load fetches GetCapabilities, or the static XML document, through that
 * client, hands the stream to the subclass's parser and keeps the result for later calls.
 */
package ows;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import de.garverex.android.map.rendering.raster.ows.Capabilities;

/**
 * An OGC web service (WMS or WMTS): its URL and version, an optional basic-auth login, and its
 * capabilities, read once with the parser of the service type and kept.
 */
public abstract class Source {
    public enum SourceType {
        WMS, WMTS
    }

    private final String url;
    private final String version;
    private final Context context;
    private final boolean allowEmptyImages;
    private boolean needsLogin = false;
    private String loginName;
    private String loginPassword;
    private HttpClient httpClient;
    private Capabilities capabilities;

    public Source(String url, String version, Context context) {
        this(url, version, context, false);
    }

    public Source(String url, String version, Context context, boolean allowEmptyImages) {
        this.url = url;
        this.version = version;
        this.context = context;
        this.allowEmptyImages = allowEmptyImages;
    }

    public abstract SourceType getType();

    protected abstract CapabilitiesParser createParser();

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The service URL ready for query parameters: it ends in '?' or '&'.
     */
    public String getBaseUrl() {
        // ".../wms" gets "?", ".../wms?map=a" gets "&", and a URL that already ends in either is
        // kept.
        if (url.endsWith("?") || url.endsWith("&")) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?");
    }

    /**
     * Scheme, host and port of the service ("{serverprefix}" of URL templates).
     */
    public String getServerPrefix() {
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /**
     * True when the URL names a static (RESTful) capabilities document instead of a KVP endpoint.
     */
    public boolean isRgz() {
        String path = URI.create(url).getPath();
        // Only the path is checked, so ".../caps.XML?x=1" counts while ".../caps?f=.xml" does not.
        return path != null && path.toLowerCase().endsWith(".xml");
    }

    /** The static capabilities document of a RESTful service. */
    public String getRgzUrl() {
        return url;
    }

    private String getCapabilitiesUrl() {
        if (isRgz()) {
            return getRgzUrl();
        }
        // E.g. ".../wms" of type WMS with version v gives
        // ".../wms?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=v".
        return getBaseUrl() + "SERVICE=" + getType().name() + "&REQUEST=GetCapabilities&VERSION=" + version;
    }

    public void setNeedsLogin(boolean needsLogin) {
        this.needsLogin = needsLogin;
        // The client is rebuilt on next use; the kept capabilities stay.
        this.httpClient = null;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
        this.httpClient = null;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
        this.httpClient = null;
    }

    /**
     * The client of this service; it sends basic-auth credentials when a login is needed.
     */
    public synchronized HttpClient getHttpClient() {
        // Synchronized, so concurrent callers share one client.
        if (httpClient == null) {
            if (needsLogin) {
                CredentialsProvider credentials = new BasicCredentialsProvider();
                // AuthScope.ANY offers the credentials to every host this client contacts; a null
                // name or password becomes an empty string.
                credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
                        loginName != null ? loginName : "", loginPassword != null ? loginPassword : ""));
                httpClient = HttpClients.custom().setDefaultCredentialsProvider(credentials).build();
            } else {
                httpClient = HttpClients.createDefault();
            }
        }
        return httpClient;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return getHttpClient().execute(request);
    }

    public HttpEntity fetchCapabilities() throws IOException {
        HttpResponse response = execute(new HttpGet(getCapabilitiesUrl()));
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            // The error body is consumed so the connection is released before the exception.
            EntityUtils.consume(response.getEntity());
            throw new IOException("GetCapabilities of " + url + " answered " + status);
        }
        // The caller owns the entity and must read or close its content.
        return response.getEntity();
    }

    /**
     * Reads and parses the capabilities once; later calls return the kept document.
     */
    public synchronized Capabilities load() throws IOException {
        // Synchronized, so concurrent first calls fetch only once; a failed fetch or parse leaves
        // the cache empty, so the next call tries again.
        if (capabilities == null) {
            HttpEntity entity = fetchCapabilities();
            // try-with-resources closes the stream even when parsing fails.
            try (InputStream in = entity.getContent()) {
                capabilities = createParser().parse(this, in);
            }
        }
        return capabilities;
    }
}
