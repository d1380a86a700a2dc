// Backend stand-in: HTTP side of StubServer; reads query, form, JSON and multipart parameters, answers JSON; /staticimage (the map's static image) with a plain picture.
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class Http implements HttpHandler {
	static final ObjectMapper JSON = new ObjectMapper();
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	/** One REST call: its parameters, uploaded files and the Host it was sent to. */
	static class Call {
		final Map<String, String> mParams = new HashMap<>();
		final Map<String, byte[]> mFiles = new HashMap<>();
		String mHost;

		String Get(String strName) {
			return mParams.get(strName);
		}
	}

	private final Backend mBackend;

	Http(Backend backend) {
		mBackend = backend;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String strPath = ex.getRequestURI().getPath();
			byte[] body = ReadAll(ex.getRequestBody());
			byte[] file = mBackend.File(strPath);
			if (file != null) {
				Send(ex, strPath.startsWith("/images/") ? "image/png" : "application/vnd.android.package-archive", file);
				return;
			}
			Call c = new Call();
			c.mHost = ex.getRequestHeaders().getFirst("Host");
			ParseForm(ex.getRequestURI().getRawQuery(), c.mParams);
			if (strPath.equals("/staticimage")) {
				Send(ex, "image/png", MapImage(Integer.parseInt(c.Get("width")), Integer.parseInt(c.Get("height"))));
				return;
			}
			// The app sends form bodies under "Content-type: application/json", so the body itself decides.
			String strType = ex.getRequestHeaders().getFirst("Content-Type");
			if (strType != null && strType.startsWith("multipart/form-data")) {
				ParseMultipart(body, strType.replaceAll(".*boundary=\"?([^\";]*)\"?.*", "$1"), c);
			} else {
				String strBody = new String(body, StandardCharsets.UTF_8).trim();
				if (strBody.startsWith("{")) {
					for (Map.Entry<?, ?> e : ((Map<?, ?>) JSON.readValue(strBody, Map.class)).entrySet()) {
						Object v = e.getValue();
						c.mParams.put(e.getKey().toString(), v == null || v instanceof String ? (String) v : JSON.writeValueAsString(v));
					}
				} else {
					ParseForm(strBody, c.mParams);
				}
			}
			Send(ex, "application/json; charset=utf-8", mBackend.Dispatch(strPath, c).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			Send(ex, "application/json; charset=utf-8", "{\"errorCode\":\"500\"}".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void ParseForm(String strForm, Map<String, String> params) throws IOException {
		if (strForm == null || strForm.isEmpty())
			return;
		for (String strPair : strForm.split("&")) {
			int i = strPair.indexOf('=');
			if (i > 0)
				params.put(URLDecoder.decode(strPair.substring(0, i), "UTF-8"), URLDecoder.decode(strPair.substring(i + 1), "UTF-8"));
		}
	}

	private static void ParseMultipart(byte[] body, String strBoundary, Call c) {
		// ISO-8859-1 maps bytes to chars one to one, so file parts come back unchanged.
		String strBody = new String(body, StandardCharsets.ISO_8859_1);
		for (String strPart : strBody.split(Pattern.quote("--" + strBoundary))) {
			int iHead = strPart.indexOf("\r\n\r\n");
			if (iHead < 0)
				continue;
			String strHead = strPart.substring(0, iHead);
			String strData = strPart.substring(iHead + 4);
			if (strData.endsWith("\r\n"))
				strData = strData.substring(0, strData.length() - 2);
			Matcher m = PART_NAME.matcher(strHead);
			if (!m.find())
				continue;
			byte[] data = strData.getBytes(StandardCharsets.ISO_8859_1);
			if (strHead.contains("filename="))
				c.mFiles.put(m.group(1), data);
			else
				c.mParams.put(m.group(1), new String(data, StandardCharsets.UTF_8));
		}
	}

	/** The map provider's static image as a plain picture: one background, a marker dot at the centre. */
	private static byte[] MapImage(int iWidth, int iHeight) throws IOException {
		BufferedImage img = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
		int r = Math.max(2, Math.min(iWidth, iHeight) / 10);
		for (int y = 0; y < iHeight; y++)
			for (int x = 0; x < iWidth; x++) {
				int dx = x - iWidth / 2, dy = y - iHeight / 2;
				img.setRGB(x, y, dx * dx + dy * dy <= r * r ? 0xE03C31 : 0xEAE6DC);
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static byte[] ReadAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void Send(HttpExchange ex, String strType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", strType);
		ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
