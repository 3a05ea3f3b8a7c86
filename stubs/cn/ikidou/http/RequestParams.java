// Stand-in for the ikidou http library: request parameters (text fields and files) for HttpUtils.
package cn.ikidou.http;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	final List<NameValuePair> params = new ArrayList<NameValuePair>();
	final List<FilePart> files = new ArrayList<FilePart>();

	public void add(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void add(String name, long value) {
		add(name, String.valueOf(value));
	}

	public void addFile(String name, File file, String contentType, String fileName) {
		files.add(new FilePart(name, file, ContentType.create(contentType), fileName));
	}

	/** url with the text fields appended as a query string (charset null: UTF-8). */
	public String getUrlWithParams(String url, String charset) {
		if (params.isEmpty()) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, charset == null ? "UTF-8" : charset);
	}

	static class FilePart {
		final String name;
		final File file;
		final ContentType contentType;
		final String fileName;

		FilePart(String name, File file, ContentType contentType, String fileName) {
			this.name = name;
			this.file = file;
			this.contentType = contentType;
			this.fileName = fileName;
		}
	}
}
