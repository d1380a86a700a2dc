/*
 * Pulls ids and links out of the app's own deep links and out of shared text. ParseKeyword and
 * ParseUri accept only URIs with scheme com.dratedor.yijian and host app. They search the whole
 * URI string for a key and take the text after the next '=' up to the next '&'. ParseUri tries
 * four keys in a fixed order and tags the value with a one-letter prefix, and for any other URI it
 * returns a single path segment. The two string scanners find links that start with one of two
 * fixed prefixes, each link ending at a space, at the character with code 12304, or at the end of
 * the text.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UrlParse {
	// com.dratedor.yijian://app?location_id=234
	public static String ParseKeyword(Uri uri, String strKey) {
		// Matching is a plain substring search over the whole URI text, so the key can also match
		// inside the path or inside a longer parameter name. For the query location_id=234&x=1 and
		// key location_id, the result is 234. A value that fails URL decoding, or that decodes to
		// empty, gives null.
		String strResult = null;
		if (null == uri || null == strKey || strKey.isEmpty() ) {
			return strResult;
		}
		// 检查是否是我们的APP
		String strHost = uri.getHost();
		String strScheme = uri.getScheme();
		if (!"app".equals(strHost) || !"com.dratedor.yijian".equals(strScheme)) {
			return strResult;
		}
		
		// 获取strKey对应的值
		String strCategory = uri.toString();
		int iBegin = strCategory.indexOf(strKey);
		if (iBegin != -1) {
			// After cutting, the key starts at index 0, so the '=' below is the first one at or
			// after the key.
			strCategory = strCategory.substring(iBegin);
			iBegin = strCategory.indexOf(strKey);
		} else {
			return strResult;
		}
		int iEnd = strCategory.indexOf('=');
		// With iBegin at 0, this rejects only a missing '='.
		if (iEnd <= iBegin || iEnd >= strCategory.length()) {
			return strResult;
		}
		iBegin = iEnd + 1;
		strCategory = strCategory.substring(iBegin);
		iBegin = 0;
		iEnd = strCategory.indexOf('&');
		if (iEnd == -1) {
			iEnd = strCategory.length();
		}
		strResult = strCategory.substring(iBegin, iEnd);
		try {
			// The one-argument decode uses the platform default charset and throws
			// IllegalArgumentException on a malformed percent escape.
			strResult = URLDecoder.decode(strResult);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (strResult != null && !strResult.isEmpty()) {
			return strResult;
		}
		return null;
	}
	
	/**
	 * Tries share_id, request_id, location_id and invite_id in that order; the first with a
	 * non-empty value wins, prefixed with s, r, l or u. For request_id=9&location_id=3, the result
	 * is "r9". An empty location_id value returns null at once, without trying invite_id.
	 */
	public static String ParseUri(Context context, Uri uri) {
		String strResult = null;
		if (uri == null) {
			return strResult;
		}
		
		// 检查是否是我们的APP
		String strHost = uri.getHost();
		String strScheme = uri.getScheme();
		if ("app".equals(strHost) && "com.dratedor.yijian".equals(strScheme)) {
			// 获取参数的值: s表示share_id, r表示request_id, l表示location_id, u表示invite_id
			String strCategory = uri.toString();
			// The whole URI is decoded before searching, so encoded keys still match. An encoded
			// '&' inside a value becomes a separator and ends that value early.
			strCategory = Decode(strCategory);
			int iBegin = strCategory.indexOf("share_id");
			if (iBegin != -1) {
				strCategory = strCategory.substring(iBegin);
				iBegin = strCategory.indexOf("share_id");
				int iEnd = strCategory.indexOf('=');
				if (iEnd > iBegin && iEnd < strCategory.length()) {
					strCategory = strCategory.substring(iEnd + 1);
					iBegin = 0;
					iEnd = strCategory.indexOf('&');
					if (iEnd == -1) {
						iEnd = strCategory.length();
					}
					String strId = strCategory.substring(iBegin, iEnd);
					if (strId != null && !strId.isEmpty()) {
						return "s" + strId;
					}
				}
			}

			strCategory = Decode(uri.toString());
			iBegin = strCategory.indexOf("request_id");
			if (iBegin != -1) {
				strCategory = strCategory.substring(iBegin);
				iBegin = strCategory.indexOf("request_id");
				int iEnd = strCategory.indexOf('=');
				if (iEnd > iBegin && iEnd < strCategory.length()) {
					strCategory = strCategory.substring(iEnd + 1);
					iBegin = 0;
					iEnd = strCategory.indexOf('&');
					if (iEnd == -1) {
						iEnd = strCategory.length();
					}
					String strId = strCategory.substring(iBegin, iEnd);
					if (strId != null && !strId.isEmpty()) {
						return "r" + strId;
					}
				}
			}

			strCategory = Decode(uri.toString());
			iBegin = strCategory.indexOf("location_id");
			if (iBegin != -1) {
				strCategory = strCategory.substring(iBegin);
				iBegin = strCategory.indexOf("location_id");
				int iEnd = strCategory.indexOf('=');
				if (iEnd > iBegin && iEnd < strCategory.length()) {
					strCategory = strCategory.substring(iEnd + 1);
					iBegin = 0;
					iEnd = strCategory.indexOf('&');
					if (iEnd == -1) {
						iEnd = strCategory.length();
					}
					String strLocation = strCategory.substring(iBegin, iEnd);
					if (strLocation != null && !strLocation.isEmpty()) {
						return "l" + strLocation;
					} else {
						return strResult;
					}
				}
			}

			strCategory = Decode(uri.toString());
			iBegin = strCategory.indexOf("invite_id");
			if (iBegin != -1) {
				strCategory = strCategory.substring(iBegin);
				iBegin = strCategory.indexOf("invite_id");
				int iEnd = strCategory.indexOf('=');
				if (iEnd > iBegin && iEnd < strCategory.length()) {
					strCategory = strCategory.substring(iEnd + 1);
					iBegin = 0;
					iEnd = strCategory.indexOf('&');
					if (iEnd == -1) {
						iEnd = strCategory.length();
					}
					String strId = strCategory.substring(iBegin, iEnd);
					if (strId != null && !strId.isEmpty()) {
						return "u" + strId;
					}
				}
			}
			return strResult;
		}
		
		// For any other URI, a single path segment of at least 2 characters is returned as is: a
		// path of /Ab3 gives "Ab3". No segments, or more than one, gives null.
		List <String> listPathSeg = uri.getPathSegments();
		// 判断路径是否只有一段
		if (listPathSeg == null) {
			return strResult;
		}
		if (listPathSeg.size() != 1 )
			return strResult;
		
		CacheFile.GetServiceAdress();
		String strShortUrl = listPathSeg.get(0);
		if (strShortUrl.length() < 2) {
			// 短域名少于2位
			return strResult;
		}
		strResult = strShortUrl;
		
		return strResult;
	}
	
	private static String Decode(String str) {
		try {
			return URLDecoder.decode(str);
		} catch (IllegalArgumentException e) {
			return str;	// a stray percent sign: the link is read as it is
		}
	}
	
	private static void showToastShort(Context context,int id){
        Toast.makeText(context,context.getResources().getString(id), Toast.LENGTH_SHORT).show();
    }

    private static void showToastLong(Context context,int id){
        Toast.makeText(context,context.getResources().getString(id), Toast.LENGTH_LONG).show();
    }
    
    public static String GetUrlFromString(String strText) {
    	String strUrl = null;
    	if (null == strText || strText.isEmpty()) {
    		return strUrl;
    	}
    	List<String> adress = new ArrayList<String>();
    	adress.add("http://share-link.example");
    	adress.add("com.dratedor.yijian://");
    	for (int i = 0; i < adress.size(); ++i) {
    		String address = adress.get(i);
    		
    		int iBegin = strText.indexOf(address);
    		if (iBegin != -1) {
    			strText = strText.substring(iBegin);		
    			iBegin = strText.indexOf(address);
    		}
    		if (iBegin == -1) {
    			continue;
    		}
    		
    		int iEnd = strText.indexOf(' ');
    		int iEndTwo = strText.indexOf((char)12304);
    		if (iEnd == -1) {
    			iEnd = iEndTwo;
    		}
    		if (iEnd != -1 && iEndTwo != -1 && iEnd >= iEndTwo) {
    			iEnd = iEndTwo;
    		}
    		if (iEnd == -1) {
    			iEnd = strText.length();
    		}
    		strUrl = strText.substring(iBegin, iEnd);
    		if (strUrl != null && !strUrl.isEmpty()) {
    			return strUrl;
    		}
    		
    	}
    	return null;
    }
    
    /**
     * Collects every link for both prefixes. The set collapses duplicates and may reorder them.
     * Null or empty text gives null, and text without links gives an empty set.
     */
    public static Set<String> GetUrlsFromString(String strText) {
    	if (null == strText || strText.isEmpty()) {
    		return null;
    	}
    	
    	Set<String> strUrls = new HashSet<String>();
    	List<String> adress = new ArrayList<String>();
    	adress.add("http://share-link.example");
    	adress.add("com.dratedor.yijian://");
    	String strAll = strText;
    	for (int i = 0; i < adress.size(); ++i) {
    		String address = adress.get(i);
    		// Resets to the full text for each prefix, because the scan for the previous prefix
    		// has cut strText down.
    		strText = strAll;	// each host is looked for in the whole text
    		
    		int iBegin = strText.indexOf(address);
    		if (iBegin != -1) {
    			strText = strText.substring(iBegin);		
    			iBegin = strText.indexOf(address);
    		}
    		// 遍历字符串中所有的URL
    		while (iBegin != -1) {
    			int iEnd = strText.indexOf(' ');
        		int iEndTwo = strText.indexOf((char)12304);
        		if (iEnd == -1) {
        			iEnd = iEndTwo;
        		}
        		if (iEnd != -1 && iEndTwo != -1 && iEnd >= iEndTwo) {
        			iEnd = iEndTwo;
        		}
        		if (iEnd == -1) {
        			iEnd = strText.length();
        		}
    			String strUrl = strText.substring(iBegin, iEnd);
    			if (strUrl != null && !strUrl.isEmpty()) {
    				strUrls.add(strUrl);
    			} else {
    				return strUrls;
    			}
    			
    			// 用剩余的字符串寻找Url
    			if (iEnd != strText.length()) {
    				strText = strText.substring(iEnd, strText.length());
    				iBegin = strText.indexOf(address);
    				if (iBegin != -1) {
    					strText = strText.substring(iBegin);		
    					iBegin = strText.indexOf(address);
    				}
    			} else {
    				iBegin = -1;
    			}
    		}
    	}
    	return strUrls;
    }
}
