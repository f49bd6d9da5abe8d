/*
 * Fetches web content with HTTP GET, either as text with line breaks removed or as raw bytes. The
 * text path follows redirects by hand, allowing only http and https targets and at most five hops.
 * Both paths catch their own errors and return partial or empty data instead of throwing.
 */
package net.cynerel.base;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MyRequest {

	/** http request */
	public static String request(String url) {
		return requestSub(url);
	}

	/** GETリクエストを実行し、本文を行区切りなしで連結して返す */
	public static String requestSub(String urlString) {
		StringBuffer buffer = new StringBuffer("");
		try {
			URL url = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setRequestProperty("User-Agent", "");

			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setInstanceFollowRedirects(true);
			con.connect();

			final InputStream in = openConnectionCheckRedirects(con);

			InputStreamReader input = new InputStreamReader(in);
			try (BufferedReader bufReader = new BufferedReader(input)) {
				String line;
				// readLine drops line terminators, so the lines are joined with nothing between
				// them.
				while ((line = bufReader.readLine()) != null) {
					buffer.append(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, including the SecurityException from the redirect check, is caught above,
		// so this returns whatever was read before it, possibly nothing.
		return buffer.toString();
	}

	/** http/https 間のリダイレクトを最大5回まで自前で追う */
	private static InputStream openConnectionCheckRedirects(URLConnection c) throws IOException {
		boolean redir;
		int redirects = 0;
		InputStream in;
		do {
			// Automatic following is turned off so that each 3xx response reaches the check below
			// before the next hop.
			if (c instanceof HttpURLConnection) {
				((HttpURLConnection) c).setInstanceFollowRedirects(false);
			}
			in = c.getInputStream();
			redir = false;
			if (c instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) c;
				int stat = http.getResponseCode();
				// Redirect codes are 300 to 307, leaving out 306 and 304; a 304 Not Modified
				// response carries no new location.
				if (stat >= 300 && stat <= 307 && stat != 306 && stat != HttpURLConnection.HTTP_NOT_MODIFIED) {
					URL base = http.getURL();
					String loc = http.getHeaderField("Location");
					URL target = null;
					if (loc != null) {
						target = new URL(base, loc);
					}
					http.disconnect();
					// redirects counts the hops already taken, so five are followed and a sixth
					// throws; a missing Location or a target that is not http or https also
					// throws.
					if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https")) || redirects >= 5) {
						throw new SecurityException("illegal URL redirect");
					}
					redir = true;
					c = target.openConnection();
					redirects++;
				}
			}
		} while (redir);
		return in;
	}

	/**
	 * URLの内容をバイト配列で取得する
	 * @param url url
	 * @return 取得したデータ
	 */
	public static byte[] getByteArrayFromURL(String url) {
		return getByteArrayFromURLSub(url);
	}

	/**
	 * URLの内容をバイト配列で取得する
	 * 
	 * @param urlString url
	 * @return 取得したデータ(先頭のUTF-8 BOMは除く、失敗時は空配列)
	 */
	public static byte[] getByteArrayFromURLSub(String urlString) {
		HttpURLConnection con   = null;
		InputStream is          = null;
		ByteArrayOutputStream o = null;
		int pageSize            = 1024;

		try {
			byte[] buffer = new byte[pageSize];
			int len       = 0;
			URL url       = new URL(urlString);

			con = (HttpURLConnection) url.openConnection();
			// GET requestを設定
			con.setRequestMethod("GET");
			// リクエスト送信
			con.connect();
			is = con.getInputStream();
			o  = new ByteArrayOutputStream();
			while (true) {
				len = is.read(buffer);
				// read returns -1 at the end of the stream; the loop also stops on 0.
				if (len <= 0) {
					break;
				}
				o.write(buffer, 0, len);
			}
			byte[] bytes = o.toByteArray();
			// UTF-8 BOM (EF BB BF) があれば取り除く
			if (bytes.length > 3 && bytes[0] == 0xffffffef && bytes[1] == 0xffffffbb && bytes[2] == 0xffffffbf) {
				byte[] data = new byte[bytes.length - 3];
				System.arraycopy(bytes, 3, data, 0, bytes.length - 3);
				return data;
			}
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure an empty array is returned, and the finally block still closes whatever
			// was opened.
			return new byte[0];
		} finally {
			// 各リソースを閉じる
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (o != null) {
				try {
					o.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
