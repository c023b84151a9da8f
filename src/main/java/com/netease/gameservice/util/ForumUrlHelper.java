/*
 * Builds the forum's request URLs from host settings held by AppDataHelper, sends requests
 * carrying a forum session cookie, and parses forum section lists into ForumInfo objects. The
 * session cookie and client IP are stored together as "sid;ip" under "forum_cookie_ip".
 * getCookieAndIp fetches a fresh pair from an encrypted endpoint and stores it. The two doHttp
 * methods read or refresh that pair, send the request, and retry with a new cookie when the reply
 * code is not accepted. getData picks the cookie path or a plain GET by login state.
 * getSectionList turns a forum index reply into a list, with a different JSON layout for game
 * forums.
 */
package com.netease.gameservice.util;

import android.content.Context;

import com.netease.gameservice.model.ForumInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumUrlHelper {
    private static final String TAG = ForumUrlHelper.class.getSimpleName();

    /**
     * Method selectors for the doHttp methods; any value other than HTTP_GET is sent as a POST.
     */
    public static final int HTTP_GET = 0;
    public static final int HTTP_POST = 1;
    public static final int POSTS_PER_PAGE = 20;

    /**
     * Every builder appends parameters straight after the stored "forum_host_url", so that value
     * must already end where a query parameter can begin. Game forums open the display page of the
     * configured fid; other forums open the index.
     */
    public static String forumIndexUrl(Context context) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        if (ForumHelper.isMGame(context)) {
            int fid = AppDataHelper.getInstance(context).getInt("forum_game_fid", 0);
            sb.append(hostUrl).append("request_name=forumdisplay&").append("fid=").append(fid);
        } else {
            sb.append(hostUrl).append("request_name=index");
        }
        return sb.toString();
    }

    /**
     * The URL ends with "page=", so the caller appends the page number. For example, fid 5 yields
     * "...fid=5&page=" and the caller adds "2".
     */
    public static String threadListUrl(Context context, int fid) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(hostUrl).append("request_name=forumdisplay&").append("displayall=1").append("&")
                .append("fid=").append(fid).append("&");
        sb.append("page=");
        return sb.toString();
    }

    /**
     * Same as threadListUrl but filtered to digest threads; the caller appends the page number.
     */
    public static String threadDigestListUrl(Context context, int fid) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(hostUrl).append("request_name=forumdisplay&").append("filter=digest").append("&")
                .append("fid=").append(fid).append("&");
        sb.append("page=");
        return sb.toString();
    }

    /**
     * Unlike the thread list builders, the page is included here, so the URL is complete.
     */
    public static String postListUrl(Context context, int tid, int page) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(hostUrl).append("request_name=viewthread&").append("fromapp=1").append("&").append("tid=")
                .append(tid).append("&");
        sb.append("page=").append(page);
        return sb.toString();
    }

    public static String postThreadFormUrl(Context context, int fid) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(hostUrl).append("request_name=post&").append("action=newthread").append("&")
                .append("fid=").append(fid);
        return sb.toString();
    }

    public static String chatListUrl(Context context) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(hostUrl).append("request_name=pm&")
                .append("filter=privatepm");
        return sb.toString();
    }

    /**
     * range is sent as the daterange parameter; uid is appended as given, without URL encoding.
     */
    public static String chatDetailUrl(Context context, String uid, int range) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(hostUrl).append("request_name=pm")
                .append("&uid=").append(uid)
                .append("&daterange=").append(range);
        return sb.toString();
    }

    public static String sendMessageFormUrl(Context context) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(hostUrl).append("request_name=pm&")
                .append("action=new&")
                .append("handlekey=sendpm");
        return sb.toString();
    }

    public static String collectThreadUrl(Context context, int tid) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(hostUrl).append("request_name=my&")
                .append("item=favorites")
                .append("&tid=").append(tid);
        return sb.toString();
    }

    /**
     * Uses the bare "forum_host" value instead of "forum_host_url" and builds an http link to the
     * mobile web page, with tid and fid in the hash route rather than in the query.
     */
    public static String shareThreadUrl(Context context,int fid, int tid) {
        String host = AppDataHelper.getInstance(context).getString("forum_host", null);
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(host)
                .append("/plugins/mobile/framework/stable/index.html#!/detail/?tid=").append(tid)
                .append("&fid=").append(fid);
        return sb.toString();
    }

    public static String deleteMessageUrl(Context context, String uid) {
        String hostUrl = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(hostUrl).append("request_name=pm&")
                .append("action=del")
                .append("&uid=").append(uid);
        return sb.toString();
    }

    /**
     * Returns null when the URL fails Commons.verifyURL. Otherwise it returns the last reply
     * received, which may still carry an unaccepted code if both retry passes fail.
     */
    public static String doHttpWithCookieAndTry(Context ctx, String url, String content, int method) {
        String result = null;
        if (!Commons.verifyURL(url)) {
            return null;
        }

        String cookiePre = AppDataHelper.getInstance(ctx).getString("forum_cookiepre", null);
        String tmpKey = cookiePre + "sid=";

        String cookieAndIp = AppDataHelper.getInstance(ctx).getString("forum_cookie_ip", "");
        String[] arr = cookieAndIp.split(";");

        String cookie = "";
        String ip = "";

        // Anything other than exactly two parts leaves cookie and ip empty. A stored ";" splits
        // into a zero-length array, because Java drops trailing empty strings, so the request is
        // sent without a session.
        if (arr.length == 2) {
            cookie = tmpKey + arr[0];
            ip = arr[1];
        }

        // Up to two attempts, stopping at the first non-null reply; a null reply here usually
        // means the transport failed.
        if (method == HTTP_GET) {
            for (int i = 0; i < 2; i++) {
                result = HttpHelper.doHttpGetWithCookie(url, cookie, ip);
                if (result != null) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < 2; i++) {
                result = HttpHelper.doHttpPostWithCookie(url, content, cookie, ip);
                if (result != null) {
                    break;
                }
            }
        }

        if (result != null) {
            // Up to two passes: each pass parses the current reply and either accepts it or
            // refreshes the cookie and resends once.
            for (int i = 0; i < 2; i++) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject resultObj = json.optJSONObject("result");
                    LogHelper.i("ForumArticleDetailActivity", result);
                    int code = resultObj.optInt("code");
                    // Code 200 is always accepted. Code 201 is accepted only for new-thread or
                    // reply posts, and 490 only for private-message sends, both judged from the
                    // POST body. A GET has a null body, so only 200 passes.
                    if (code == 200
                            || (code == 201 && content != null && content.contains("request_name=post")
                            && content.contains("action=newthread"))
                            || (code == 201 && content != null && content.contains("request_name=post")
                            && content.contains("action=reply"))
                            || (code == 490 && content != null && content.contains("request_name=pm")
                            && content.contains("action=send"))) {
                        break;
                    } else {
                        // Refresh the session cookie and retry the request
                        cookieAndIp = getCookieAndIp(ctx);
                        arr = cookieAndIp.split(";");

                        cookie = "";
                        ip = "";

                        if (arr.length == 2) {
                            cookie = tmpKey + arr[0];
                            ip = arr[1];
                        }

                        // The request is resent only when the new sid is non-empty, meaning the
                        // cookie is longer than its bare prefix. Otherwise the old reply is parsed
                        // again on the next pass.
                        if (cookie.length() > tmpKey.length()) {
                            if (method == HTTP_GET) {
                                result = HttpHelper.doHttpGetWithCookie(url, cookie, ip);
                            } else {
                                result = HttpHelper.doHttpPostWithCookie(url, content, cookie, ip);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Same flow as doHttpWithCookieAndTry, except the first request already uses a freshly fetched
     * cookie instead of the stored one. This costs one extra cookie request before the first send.
     */
    public static String doHttpWithNewCookie(Context ctx, String url, String content, int method) {
        String result = null;
        if (!Commons.verifyURL(url)) {
            return null;
        }

        String cookiePre = AppDataHelper.getInstance(ctx).getString("forum_cookiepre", null);
        String tmpKey = cookiePre + "sid=";

        String cookieAndIp = getCookieAndIp(ctx);
        String[] arr = cookieAndIp.split(";");

        String cookie = "";
        String ip = "";

        if (arr.length == 2) {
            cookie = tmpKey + arr[0];
            ip = arr[1];
        }

        if (method == HTTP_GET) {
            for (int i = 0; i < 2; i++) {
                result = HttpHelper.doHttpGetWithCookie(url, cookie, ip);
                if (result != null) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < 2; i++) {
                result = HttpHelper.doHttpPostWithCookie(url, content, cookie, ip);
                if (result != null) {
                    break;
                }
            }
        }

        if (result != null) {
            for (int i = 0; i < 2; i++) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject resultObj = json.optJSONObject("result");
                    LogHelper.i(TAG, result);
                    int code = resultObj.optInt("code");
                    if (code == 200
                            || (code == 201 && content != null && content.contains("request_name=post")
                            && content.contains("action=newthread"))
                            || (code == 201 && content != null && content.contains("request_name=post")
                            && content.contains("action=reply"))
                            || (code == 490 && content != null && content.contains("request_name=pm")
                            && content.contains("action=send"))) {
                        break;
                    } else {
                        // Refresh the session cookie and retry the request
                        cookieAndIp = getCookieAndIp(ctx);
                        arr = cookieAndIp.split(";");

                        cookie = "";
                        ip = "";

                        if (arr.length == 2) {
                            cookie = tmpKey + arr[0];
                            ip = arr[1];
                        }

                        if (cookie.length() > tmpKey.length()) {
                            if (method == HTTP_GET) {
                                result = HttpHelper.doHttpGetWithCookie(url, cookie, ip);
                            } else {
                                result = HttpHelper.doHttpPostWithCookie(url, content, cookie, ip);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Asks the cookie host for a session by sending an RC4-encrypted, Base64 and URL-encoded JSON
     * of account, host and bintype. The reply is decoded and decrypted the same way. Code 200
     * stores the new "sid;ip" pair, and code 201 stores ";" to clear it.
     */
    public static String getCookieAndIp(Context ctx) {
        String guid = null;
        String ip = null;
        String sid = AppDataHelper.getInstance(ctx).getString("sid", "");
        String url = AppDataHelper.getInstance(ctx).getString("forum_cookie_host", "");
        String host = AppDataHelper.getInstance(ctx).getString("forum_host", null);
        String bintype = AppDataHelper.getInstance(ctx).getString("forum_bintype", null);
        JSONObject jObject;
        String enc;
        try {
            jObject = new JSONObject();
            jObject.put("account", AppDataHelper.getInstance(ctx).getString("account", ""));
            jObject.put("host", host);
            // The JSON carries bintype as a boolean that is true only when the stored value is
            // "1".
            jObject.put("bintype", bintype.equals("1"));

            LogHelper.i(TAG, jObject.toString());
            byte[] encodedData = RC4Utils.encryptData(jObject.toString().getBytes(),
                    Commons.getRC4Key(ctx));
            enc = Base64Utils.encode(encodedData);
            enc = Commons.getURLCode(enc, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // ";" splits into no parts, so callers fall back to sending without a cookie.
            return ";";
        }

        StringBuilder sb = new StringBuilder();
        // The stored "forum_cookie_host" is followed directly by "&data=", so it must already
        // contain a query string.
        sb.append(url).append("&data=").append(enc).append("&sid=").append(sid);

        String str = HttpHelper.doHttpGet(sb.toString());
        LogHelper.i(TAG, url);

        byte[] decodedData = Base64Utils.decode(str);
        byte[] curJsonStrByte = RC4Utils.decryptData(decodedData, Commons.getRC4Key(ctx));
        // If decryption yields nothing, or the code is neither 200 nor 201, storage is left
        // unchanged.
        if (curJsonStrByte != null) {
            try {
                String curJsonStr = new String(curJsonStrByte, "UTF-8");
                JSONObject curJsonObject = new JSONObject(curJsonStr);
                int code = curJsonObject.optInt("code");

                if (200 == code) {
                    String curSid = curJsonObject.optString("sid");
                    String curIp = curJsonObject.optString("ip");
                    guid = curSid;
                    ip = curIp;
                    AppDataHelper.getInstance(ctx).putString("forum_cookie_ip", guid + ";" + ip);
                } else if (201 == code) {
                    AppDataHelper.getInstance(ctx).putString("forum_cookie_ip", ";");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return guid + ";" + ip;
    }

    /**
     * Returns true when the reply parsed, with infolist cleared and refilled. Returns false for
     * null input without touching the list. On a JSON error it also returns false, and the list
     * may already have been cleared or partly filled.
     */
    public static boolean getSectionList(Context context, String in, List<ForumInfo> infolist) {
        boolean result = false;
        JSONObject jObject;
        try {
            if (in == null) {
                return result;
            }

            jObject = new JSONObject(in);
            JSONArray sublist;

            boolean isMGame = ForumHelper.isMGame(context);
            // Game forums list their sections in "sublist". Sections whose fid appears in the
            // comma-separated "forum_redirect_fids" setting are left out.
            if (isMGame) {
                sublist = jObject.getJSONArray("sublist");
                infolist.clear();
                String fids = AppDataHelper.getInstance(context).getString("forum_redirect_fids", null);
                for (int i = 0; i < sublist.length(); i++) {
                    JSONObject jObj = sublist.getJSONObject(i);
                    ForumInfo info = infoFromJson(jObj);
                    if (fids == null) {
                        infolist.add(info);
                    } else {
                        // For example, with fids "12,x,30", a section with fid 30 is skipped. "x"
                        // fails to parse and is ignored, and fid 15 is kept.
                        String[] arr = fids.split(",");
                        if (arr != null) {
                            boolean filterFlag = true;
                            for (int j = 0; j < arr.length; j++) {
                                filterFlag = true;
                                try {
                                    int fid = Integer.parseInt(arr[j]);
                                    if (info.fid == fid) {
                                        filterFlag = false;
                                        break;
                                    }
                                } catch (NumberFormatException e) {
                                    // not a fid, skip it
                                }
                            }
                            if (filterFlag) {
                                infolist.add(info);
                            }
                        }
                    }
                }
            } else {
                // Other forums are built in two steps. First, the category keys in "catlist_arr"
                // are read in order, and each category's "forums" array is collected as forum ids.
                // Then each id is looked up in "forumlist", which keeps the category order.
                List<String> catlist = new ArrayList<String>();
                JSONObject catListArr = null;
                JSONArray catarr = jObject.getJSONArray("catlist_arr");
                JSONObject catlistObj = jObject.getJSONObject("catlist");
                if (catarr != null) {
                    for (int i = 0; i < catarr.length(); i++) {
                        String key = catarr.getString(i);
                        catListArr = catlistObj.optJSONObject(key);
                        if (catListArr != null) {
                            JSONArray forumsArr = catListArr.optJSONArray("forums");
                            if (forumsArr != null) {
                                for (int j = 0; j < forumsArr.length(); j++) {
                                    catlist.add(forumsArr.getString(j));
                                }
                            }
                        }
                    }
                }

                infolist.clear();
                JSONObject forumlistObj = jObject.getJSONObject("forumlist");
                for (int i = 0; i < catlist.size(); i++) {
                    String key = catlist.get(i);
                    // getJSONObject throws when an id is absent from forumlist, which makes the
                    // whole parse return false.
                    JSONObject jObj = forumlistObj.getJSONObject(key);
                    ForumInfo info = infoFromJson(jObj);
                    // Only forums whose redirect is an empty string are kept; any forum with a
                    // redirect target is dropped.
                    if (info.redirect != null && info.redirect.isEmpty()) {
                        infolist.add(info);
                    }
                }
            }

            LogHelper.i(TAG, infolist.size() + "");
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    
    /**
     * Reads the fields in order. A missing key stops at that point, so the returned object keeps
     * default values for that field and every later one instead of failing.
     */
    private static ForumInfo infoFromJson(JSONObject jObj) {
        ForumInfo info = new ForumInfo();
        try {
            info.fid = jObj.getInt("fid");
            info.type = jObj.getString("type");
            info.name = jObj.getString("name");
            // Spaces are removed first. A name with "|" keeps only the text between the first and
            // second bars; for example, "Game|News" becomes "News". Then HTML is filtered out.
            info.name = info.name.replace(" ", "");
            if (info.name != null && info.name.contains("|")) {
                info.name = info.name.split("\\|", -1)[1];
            }
            if (info.name != null) {
                info.name = Commons.filterHtml(info.name);
            }
            info.posts = jObj.getInt("posts");
            info.todayposts = jObj.getInt("todayposts");
            info.redirect = jObj.getString("redirect");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Logged-in users go through the cookie and retry path as a GET. Anonymous users get a plain
     * GET with no session.
     */
    public static String getData(Context context, String url) {
        String jsonString = null;
        if (AppDataHelper.getInstance(context).getBoolean("isLogin", false)) {
            jsonString = ForumUrlHelper.doHttpWithCookieAndTry(context, url, null, HTTP_GET);
        } else {
            jsonString = HttpHelper.doHttpGet(url);
        }
        
        return jsonString;
    }
}
