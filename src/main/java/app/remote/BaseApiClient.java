package app.remote;

/**
 * Base of the clients that talk to the web-GIS services; the subclass says where they live.
 */
public abstract class BaseApiClient {

	/** URL the service paths ("service/<name>/<method>") are appended to. */
	public abstract String getServiceUrl();
}
