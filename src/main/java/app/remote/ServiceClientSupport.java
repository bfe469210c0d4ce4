/*
 * Builds pooled HTTP clients and sends service calls through them. executeServiceRequest looks up
 * the called method on the request's ServiceDefinition and encodes the service name, method,
 * version and parameters either as one XStream-serialized form field or as a multipart body. It
 * posts that body via queryServer and, for a 200 response, hands the body to handleResponse.
 * handleResponse either gives the raw stream to the request's reader or turns XML into an object
 * stored as the result. Every request gets a fresh context from createContext, which reads the
 * static proxy settings written by setProxy2, so those should be set before requests are sent.
 */
package app.remote;

import app.util.ScaleUtil;

import com.thoughtworks.xstream.XStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;

import logging.Logger;
import org.tinylog.Level;

public class ServiceClientSupport {

	/**
	 * Proxy used by createContext for every host not excluded; null means requests go direct.
	 */
	private static HttpHost proxyHost;
	/**
	 * Host names that bypass the proxy, matched as a substring: with "a.local,b.local" the host
	 * "b.local" goes direct; null excludes nothing.
	 */
	private static String proxyExclusions;

	/**
	 * One shared instance both writes request maps to XML and reads response objects from XML.
	 */
	private static XStream xstream = new XStream();

	/**
	 * creates a HttpClient context, if proxy is set and not in list of excluded hosts
	 * the proxyHost is set to the request-config
	 */
	public static HttpClientContext createContext(String hostName) {
		HttpClientContext context = HttpClientContext.create();
		// Starts with an empty credentials provider, so a context never carries credentials from
		// an earlier request.
		context.setCredentialsProvider(new BasicCredentialsProvider());

		if (proxyHost != null) {
			// proxy has been set
			if (proxyExclusions == null || !proxyExclusions.contains(hostName)) {
				// The request config built here holds only the proxy; an empty exclusion string
				// excludes no host, so the proxy still applies.
				context.setRequestConfig(RequestConfig.custom().setProxy(proxyHost).build());
			}
		}

		return context;
	}

	/**
	 * serializes a ServiceRequest and executes a web request to the specified URL
	 */
	public static HttpResponse executeServiceRequest(HttpClient httpClient, ServiceRequest<?> serviceRequest,
			String serviceUrl)
			throws Exception {
		// A request without a service definition fails before anything is built or sent.
		ServiceDefinition service = serviceRequest.getService();

		if (service == null) {
			throw new Exception("No service found.");
		}

		HttpResponse response = null;

		//create HttpRequest
		RequestBuilder requestBuilder = RequestBuilder.post(serviceUrl);

		//deliver params
		ServiceMethod method = service.findMethod(serviceRequest.getName());

		Logger.log(Level.TRACE, "executeWebgisServiceRequest " + serviceRequest.getName());
		URL url = new URL(serviceUrl);
		// The port is -1 when the URL names none, which HttpHost takes as the scheme's default
		// port, e.g. 443 for https.
		HttpHost hostDescription = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

		// HTTP_POST_REQUEST methods get a form-encoded body; every other request type gets a
		// multipart upload.
		if (method.getRequestType() == ServiceMethod.RequestType.HTTP_POST_REQUEST) {

			//wrap service request params
			Map<String, Object> mapReq = new HashMap<>();
			// Request params are copied in after these three keys, so a param named svc_name,
			// svc_method or svc_version replaces them.
			mapReq.put("svc_name", service.getName());
			mapReq.put("svc_method", method.getName());
			mapReq.put("svc_version", service.getVersion() + "");

			for (String key : serviceRequest.getParams().keySet()) {
				mapReq.put(key, serviceRequest.getParams().get(key));
			}

			//set params
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			// The whole map, params included, travels as one field: XStream XML passed through
			// ScaleUtil.compressBase64.
			nameValuePairs.add(new BasicNameValuePair("svc_content", ScaleUtil.compressBase64(xstream.toXML(mapReq))));

			requestBuilder.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		} else {
			Map<String, Object> params = serviceRequest.getParams();

			MultipartEntityBuilder multiPartBatchUpload = MultipartEntityBuilder.create();
			multiPartBatchUpload.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multiPartBatchUpload.addTextBody("svc_name", service.getName(),
					ContentType.create("text/plain", "UTF-8"));
			multiPartBatchUpload.addTextBody("svc_method", method.getName(),
					ContentType.create("text/plain", "UTF-8"));
			multiPartBatchUpload.addTextBody("svc_version", service.getVersion() + "",
					ContentType.create("text/plain", "UTF-8"));

			// Unlike the form branch, each param must be declared on the method; an unknown key
			// aborts the call with an exception before any request is sent.
			for (String key : params.keySet()) {

				ServiceParameter sParamDesc = method.getParameter(key);

				if (sParamDesc == null) {
					throw new Exception("Parameter " + key + " not found.");
				}

				Class<?> type = sParamDesc.getType();
				Object obj = params.get(key);

				// This is an exact class match, so a param declared as a File subclass falls
				// through to the text branch.
				if (type.equals(File.class)) {

					File file = (File) obj;

					// A null file is left out of the body rather than sent empty.
					if (file != null) {

						multiPartBatchUpload.addBinaryBody(key,
								file, ContentType.create("application/octet-stream", "UTF-8"),
								"");
					}
				} else if (sParamDesc.getType().equals(InputStream.class) && obj != null) {
					ByteArrayInputStream bais;

					// A ByteArrayInputStream is reused as is; any other stream is read fully into
					// memory and closed by the try block, so the caller's stream is used up.
					if (obj.getClass().equals(ByteArrayInputStream.class)) {
						bais = (ByteArrayInputStream) obj;
					} else {

						try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
								InputStream core = (InputStream) params.get(key);) {
							IOUtils.copy(core, outputStream);

							bais = new ByteArrayInputStream(outputStream.toByteArray());

						} catch (IOException e) {
							// A read failure aborts the call, wrapping the IOException.
							throw new Exception(String.format("unable to read response: %s", e.getMessage()), e);
						}
					}

					// The part's file name is the param key itself.
					multiPartBatchUpload.addBinaryBody(key, bais,
							ContentType.create("application/octet-stream", "UTF-8"),
							key);
				} else {
					// Null values are skipped, so nothing is sent for them.
					if (obj != null) {
						multiPartBatchUpload.addTextBody(key, ObjectUtils.toString(obj),
								ContentType.create("text/plain", "UTF-8"));
					}
				}
			}

			HttpEntity batchUpload = multiPartBatchUpload.build();
			requestBuilder.setEntity(batchUpload);
		}

		//do execution....
		response = queryServer(httpClient, hostDescription, requestBuilder.build());

		int statusCode = response.getStatusLine().getStatusCode();
		Logger.log(Level.TRACE, "ServiceSupport.queryServer response status code: " + statusCode);

		//only status 200 is handled as a valid response
		if (statusCode != HttpStatus.SC_OK) { //report failure and consume
			// Any status other than 200 is only logged. The body is drained so the pooled
			// connection can be reused, and the response is still returned, so callers must check
			// the status themselves.
			Logger.warn("ServiceSupport.queryServer " + serviceRequest.getName()
					+ " response status code: " + statusCode);
			EntityUtils.consumeQuietly(response.getEntity());

		} else {
			handleResponse(response, method, serviceRequest);
		}

		// For a 200 the entity has already been consumed by handleResponse, so the returned
		// response carries status and headers but no readable body.
		return response;
	}

	/**
	 * Stores the outcome of a 200 response on the request. For methods not returning
	 * RETURN_OBJECT, the raw content stream becomes the result and must be read by the request's
	 * reader before this returns; otherwise the body is parsed as XStream XML into the result
	 * object.
	 */
	public static void handleResponse(HttpResponse response, ServiceMethod method, ServiceRequest<?> serviceRequest)
			throws Exception {

		try {

			Logger.log(Level.TRACE, "ServiceSupport response " + method.getReturnType());

			if (method.getReturnType() != ServiceMethod.ReturnType.RETURN_OBJECT) {

				// The stream is only usable during readResult, because the finally block drains
				// and closes the entity afterwards.
				serviceRequest.setResult(response.getEntity().getContent());

				//let consumer handle the stream
				if (serviceRequest.hasReader()) {
					serviceRequest.readResult();
				} else
					throw new Exception("No stream processor set for request.");

			} else {

				CapturingReader cReader = null;

				try {

					//get encoding
					NameValuePair contentEncoding = response.getEntity().getContentEncoding();

					// The charset comes from the entity's Content-Encoding header value when
					// present, else UTF-8.
					String encoding = "UTF-8";

					if (contentEncoding != null)
						encoding = contentEncoding.getValue();

					// CapturingReader keeps the text read through it, so a failing parse can
					// report what the server sent.
					cReader = new CapturingReader(new InputStreamReader(response.getEntity().getContent(), encoding),
							5000);
					Object dataValue = xstream.fromXML(cReader);

					serviceRequest.setResult(dataValue);

					// Draining here ends the entity on success; the finally block repeats it
					// quietly on every path.
					EntityUtils.consume(response.getEntity());

				} catch (Exception cex) {

					String log = "";

					// If the failure came before the reader was created, the message shows empty
					// quotes.
					if (cReader != null)
						log = cReader.getCapturedText();

					throw new Exception(
							String.format("Error creating response-object from web-server-response: '%s'", log),
							cex);
				}

			}
		} finally {
			// Runs on every path, exceptions included, so the connection is returned to the pool.
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}

	/**
	 * gets standard HttpClient for requests
	 */
	public static CloseableHttpClient createHttpClient(int maxPerRoute, int maxTotal) {

		HttpClientBuilder builder = HttpClients.custom();
		// The limits are set here and again on the connection manager below, because once a
		// connection manager is supplied the builder's own limits are not used.
		builder.setMaxConnTotal(maxTotal);
		builder.setMaxConnPerRoute(maxPerRoute);

		//build and set default RequestConfig-Instance for all requests
		RequestConfig.Builder requestBuilder = RequestConfig.custom();
		// These are the default per-request timeouts: 180000 ms between data packets and 10000 ms
		// to connect.
		requestBuilder.setSocketTimeout(3 * 60 * 1000);
		requestBuilder.setConnectTimeout(10000);
		requestBuilder.setCookieSpec(CookieSpecs.STANDARD);
		builder.setDefaultRequestConfig(requestBuilder.build());

		//create socket factories for HTTP and HTTPS
		PlainConnectionSocketFactory plainsf = PlainConnectionSocketFactory.getSocketFactory();
		SSLContext sslcontext = SSLContexts.createSystemDefault();
		// HTTPS uses the JVM's default SSL context with the browser-compatible host name verifier.
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext,
				SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		//create the registry for connection socket factories
		Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", plainsf)
				.register("https", sslsf)
				.build();

		//create connection manager with registry from above
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(r);
		connManager.setMaxTotal(maxTotal);
		connManager.setDefaultMaxPerRoute(maxPerRoute);
		builder.setConnectionManager(connManager);

		// The socket defaults are 131072-byte send and receive buffers and a 60000 ms socket
		// timeout.
		builder.setDefaultSocketConfig(
				SocketConfig.custom().setSndBufSize(128 * 1024).setRcvBufSize(128 * 1024).setSoTimeout(60000).build());

		builder.setDefaultConnectionConfig(ConnectionConfig.custom().setCharset(StandardCharsets.UTF_8).build());
		
		builder.setDefaultCredentialsProvider(new BasicCredentialsProvider());

		//set retry handler
		builder.setRetryHandler(new StandardHttpRequestRetryHandler(3, true) {
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

				// Whether to retry is left to StandardHttpRequestRetryHandler with at most 3
				// retries and requestSentRetryEnabled true. This override only logs the decision,
				// as a warning with the attempt count or as an error once it gives up.
				boolean flag = super.retryRequest(exception, executionCount, context);
				if (flag)
					Logger.warn("request retry " + executionCount + " because " + exception);
				else
					Logger.error("request non-retriable: " + exception);

				return flag;
			}
		});

		CloseableHttpClient client = builder.build();

		return client;
	}

	/**
	 * sends a http-request to the server, using the authCache and authentication in localContext
	 */
	private static HttpResponse queryServer(HttpClient httpClient, HttpHost httpHost, HttpRequest request)
			throws IOException {
		Logger.log(Level.TRACE, "queryServer: " + request.toString());

		// A new context per call means the proxy settings are read afresh and the auth cache
		// starts empty each time.
		HttpClientContext localContext = createContext(httpHost.getHostName());
		localContext.setAuthCache(new BasicAuthCache());

		return httpClient.execute(httpHost, request, localContext);
	}

	/**
	 * if set, all connection-requests use this proxy;
	 * hosts whose name is contained in the exclusions are reached directly
	 * <p>
	 * leave the param empty, if no exclusions are necessary
	 */
	public static void setProxy2(HttpHost proxyHost, String exclusions) {
		// These fields are static and are read by createContext on every request, so the change
		// applies to all later requests from any client.
		ServiceClientSupport.proxyHost = proxyHost;
		ServiceClientSupport.proxyExclusions = exclusions;
	}
}
