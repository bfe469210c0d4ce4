/*
 * Holds the service and request name of one OGC request and builds its key-value-pair URL from the
 * service's base URL, type name and version.
 */
package services;

import org.apache.http.client.HttpClient;

import ows.Source;

/**
 * A request of an OGC service (e.g. WMTS GetTile): the KVP base URL and the service's client.
 */
public class ServiceRequest {
    private final Source service;
    private final String requestName;
    protected HttpClient httpClient;

    public ServiceRequest(Source service, String requestName) {
        this.service = service;
        this.requestName = requestName;
        // The client is taken from the service once, at construction.
        this.httpClient = service.getHttpClient();
    }

    public Source getService() {
        return service;
    }

    /**
     * The base URL is prefixed unchanged, so it must already end with a separator such as '?' or
     * '&' before SERVICE=.
     */
    public String buildUrl() {
        return service.getBaseUrl() + "SERVICE=" + service.getType().name() + "&VERSION=" + service.getVersion()
                + "&REQUEST=" + requestName;
    }
}
