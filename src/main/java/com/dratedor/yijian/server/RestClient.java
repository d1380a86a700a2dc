package com.dratedor.yijian.server;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One call to the server: GET sends the parameters in the query string, POST as a form body, or
 * as multipart parts when a file is attached. The reply body is kept for getResponse.
 */
public class RestClient {
	public enum RequestMethod { GET, POST }

	private final String mUrl;
	private final ArrayList<NameValuePair> mParams = new ArrayList<NameValuePair>();
	private final ArrayList<NameValuePair> mHeaders = new ArrayList<NameValuePair>();
	private final ArrayList<NameValuePair> mFiles = new ArrayList<NameValuePair>();
	private String mResponse;

	public RestClient(String url) {
		mUrl = url;
	}

	public void AddParam(String name, String value) {
		mParams.add(new BasicNameValuePair(name, value));
	}

	public void AddHeader(String name, String value) {
		mHeaders.add(new BasicNameValuePair(name, value));
	}

	public void AddFile(String name, String strFilePath) {
		mFiles.add(new BasicNameValuePair(name, strFilePath));
	}

	public String getResponse() {
		return mResponse;
	}

	public void Execute(RequestMethod method) throws Exception {
		HttpUriRequest request;
		if (method == RequestMethod.GET) {
			String strQuery = URLEncodedUtils.format(mParams, "UTF-8");
			request = new HttpGet(strQuery.isEmpty() ? mUrl : mUrl + (mUrl.contains("?") ? "&" : "?") + strQuery);
		} else {
			HttpPost post = new HttpPost(mUrl);
			if (mFiles.isEmpty()) {
				post.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
			} else {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				ContentType text = ContentType.create("text/plain", "UTF-8");
				for (NameValuePair p : mParams) {
					if (p.getValue() != null)
						builder.addPart(p.getName(), new StringBody(p.getValue(), text));
				}
				for (NameValuePair f : mFiles)
					builder.addBinaryBody(f.getName(), new File(f.getValue()));
				post.setEntity(builder.build());
			}
			request = post;
		}
		for (NameValuePair h : mHeaders)
			request.addHeader(h.getName(), h.getValue());

		HttpResponse response = HttpClientFactory.getThreadSafeClient().execute(request);
		HttpEntity entity = response.getEntity();
		mResponse = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
	}
}
