package com.dormerex.cyberlink.logic;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
	/**
	 * Places a Map of posted form params into the correct format, which currently has to be URL encoded.
	 * @param postParams   Each value object must be a String
	 */
	public static byte[] buildFormDataBody(Map<String, Object> postParams) {
		StringBuilder sb = new StringBuilder();
		try {
			boolean first = true;
			for (Map.Entry<String, Object> kv : postParams.entrySet()) { 
				if (first)
					first = false;
				else
					sb.append('&');
				sb.append(kv.getKey());
				sb.append('=');
				sb.append(URLEncoder.encode((String)kv.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException(e1);
		}
		
		return Util.stringToUTF8(sb.toString());
	}

	/**
	 * Builds a multipart/form-data body.  byte[] values are sent as octet-stream file parts,
	 * anything else as its string form.
	 * @param postParams
	 * @param boundary
	 */
	public static byte[] buildMultipartBody(Map<String, Object> postParams, String boundary) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
		boolean firstPart = true;
		for (Map.Entry<String, Object> kv : postParams.entrySet()) {
			// Every part after the first is preceded by CRLF, which ends the previous part's
			// content before the next boundary line.
			String beginMarker = !firstPart ? "\r\n" : "";
			firstPart = false;
			
			String name = kv.getKey();
			Object val = kv.getValue();
			
			String httpSeg = beginMarker
					+ "--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\""+ name +"\"";
			// byte[] values become octet-stream file parts named name + ".bin"; other values are
			// written through string concatenation, so null becomes "null".
			if (val instanceof byte[]) {
				httpSeg += "; filename=\"" + name + ".bin\"\r\n"
						 + "Content-Type: application/octet-stream\r\n\r\n";
				byte[] segBytes = Util.stringToUTF8(httpSeg);
				baos.write(segBytes, 0, segBytes.length);
				byte[] da = (byte[])val;
				baos.write(da, 0, da.length);
			}
			else {
				httpSeg += "\r\n\r\n" + val;
				byte[] segBytes = Util.stringToUTF8(httpSeg);
				baos.write(segBytes, 0, segBytes.length);
			}
		}
		
		// The closing boundary ends with "--" to mark the last part; it is written even when the
		// map is empty.
		String endMarker = "\r\n--" + boundary + "--\r\n";
		byte[] endBytes = Util.stringToUTF8(endMarker);
		baos.write(endBytes, 0, endBytes.length);

		return baos.toByteArray();
	}
}
