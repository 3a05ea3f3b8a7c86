// Stand-in for the ikidou http library: blocking requests over Apache httpclient/httpmime.
package cn.ikidou.http;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtils {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * https over the platform's default SSL sockets, host name checked. (httpclient's own SSL factory
	 * cannot be used: Android's class library carries older copies of the org.apache.http.conn.ssl classes.)
	 */
	private static final LayeredConnectionSocketFactory HTTPS = new LayeredConnectionSocketFactory() {
		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			if (socket == null) {
				socket = createSocket(context);
			}
			if (local != null) {
				socket.bind(local);
			}
			socket.connect(remote, timeout);
			return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		}
	};

	public static HttpResponse get(String url, RequestParams params, List<Header> headers) throws IOException {
		return execute(new HttpGet(params == null ? url : params.getUrlWithParams(url, null)), headers);
	}

	/** Posts the fields as a form, or as multipart/form-data when files were added. */
	public static HttpResponse post(String url, RequestParams params, List<Header> headers) throws IOException {
		HttpPost post = new HttpPost(url);
		if (params != null && !params.files.isEmpty()) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			for (NameValuePair pair : params.params) {
				builder.addTextBody(pair.getName(), pair.getValue(), ContentType.create("text/plain", UTF8));
			}
			for (RequestParams.FilePart part : params.files) {
				builder.addBinaryBody(part.name, part.file, part.contentType, part.fileName);
			}
			post.setEntity(builder.build());
		} else if (params != null) {
			post.setEntity(new UrlEncodedFormEntity(params.params, UTF8));
		}
		return execute(post, headers);
	}

	/** Posts body as it is, with the given content type (charset null: UTF-8). */
	public static HttpResponse postString(String url, String body, String contentType, List<Header> headers, String charset) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(body, ContentType.create(contentType, charset == null ? UTF8 : Charset.forName(charset))));
		return execute(post, headers);
	}

	private static HttpResponse execute(HttpUriRequest request, List<Header> headers) throws IOException {
		if (headers != null) {
			for (Header header : headers) {
				request.addHeader(header.getName(), header.getValue());
			}
		}
		BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", HTTPS).build());
		return HttpClients.custom().setConnectionManager(manager).build().execute(request);
	}
}
