/*
 * Builds forum API request URLs from stored host settings and sends requests that carry the stored
 * forum cookie. When the user is marked logged in but a reply's member_uid is "0", it fetches a
 * fresh cookie and retries. It also builds avatar URLs from user ids, opens the user-detail screen
 * and parses forum section lists into ForumInfo objects. State is shared only through
 * AppDataHelper keys: getCookieAndIp writes "forum_cookie_auth_ip" as "saltkey;auth;ip", and
 * doHttpWithCookieAndTry reads it back before each request. getData sends the cookie path when
 * "isLogin" is set and a plain GET otherwise.
 */
package com.netease.gameservice.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.netease.gameservice.model.ForumInfo;
import com.netease.gameservice.ui.activity.ForumUserDetailActivityX32;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumUrlHelperX32 {

    /**
     * Request type codes for doHttpWithCookieAndTry; any value other than HTTP_GET is sent as a
     * POST there.
     */
    public static final int HTTP_GET = 0;
    public static final int HTTP_POST = 1;
    public static final String AVATAR_URL_PREFIX = ".netease.com/data/avatar";
    public static final String AVATAR_URL_PREFIX_DEFAULT = "/uc_server/data/avatar";
    public static final String MIDDLE_AVATAR_URL_TAIL = "_avatar_middle.jpg";
    public static final String SMALL_AVATAR_URL_TAIL = "_avatar_small.jpg";
    private static String TAG = ForumUrlHelperX32.class.getSimpleName();
    /**
     * Not final and read at call time, so changing it alters the ppp value of every later
     * postListUrl.
     */
    public static int POSTS_PER_PAGE = 10;
    /**
     * Read at call time by both thread list builders as the tpp value.
     */
    public static int THREADS_PER_PAGE = 30;

    //论坛首页
    public static String forumIndexUrl(Context context) {
        // The stored host URL is used as a raw prefix, so it must already end where a query
        // parameter can follow directly.
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        // In single-game mode the index is the configured forum's own thread list, using the
        // stored fid, which defaults to 0, instead of the forum index module.
        if (ForumHelper.isMGame(context)) {
            int fid = AppDataHelper.getInstance(context).getInt("forum_game_fid", 0);
            sb.append(host).append("module=forumdisplay&version=163&charset=utf-8&fid=").append(fid);
        } else {
            sb.append(host).append("module=forumindex&version=163&charset=utf-8");
        }
        return sb.toString();
    }

    //版块帖子列表
    public static String threadListUrl(Context context, int fid) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        // The URL ends with "&page=", so the caller appends the page number itself.
        sb.append(host).append("module=forumdisplay&version=163&charset=utf-8").append("&fid=")
                .append(fid).append("&tpp=").append(THREADS_PER_PAGE).append("&page=");
        return sb.toString();
    }

    //精华帖子列表
    public static String threadDigestListUrl(Context context, int fid) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        // Same as threadListUrl plus the digest filter parameters; it also ends with "&page=" for
        // the caller to complete.
        sb.append(host).append("module=forumdisplay&version=163&charset=utf-8&filter=digest&&digest=1")
                .append("&fid=").append(fid).append("&tpp=").append(THREADS_PER_PAGE).append("&page=");
        return sb.toString();
    }

    //帖子回复列表
    public static String postListUrl(Context context, int tid, int page) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        // Unlike the thread lists, the page is filled in here and ppp comes from POSTS_PER_PAGE.
        sb.append(host).append("module=viewthread&version=163&charset=utf-8").append("&tid=").append(tid).append("&page=")
                .append(page).append("&ppp=").append(POSTS_PER_PAGE).append("&fromapp=1");
        return sb.toString();
    }

    //发新帖
    public static String postThreadFormUrl(Context context, int fid) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(host).append("version=163&module=newthread&charset=utf-8").append("&fid=").append(fid);
        return sb.toString();
    }

    //回复帖
    public static String sendReplyFormUrl(Context context, int fid, int tid) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(host).append("version=163&module=sendreply&charset=utf-8").append("&fid=").append(fid).append("&tid=")
                .append(tid);
        return sb.toString();
    }

    //防灌水验证码信息
    public static String securityCodeHashUrl(Context context) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(host).append("version=163&charset=utf-8&module=secure&type=post");
        return sb.toString();
    }

    //短消息聊天室列表
    public static String chatListUrl(Context context, int page) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(host).append("module=mypm&version=163&charset=utf-8").append("&page=").append(page);
        return sb.toString();
    }

    //短消息聊天室详细聊天内容
    public static String chatDetailUrl(Context context, String uid, int page) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        sb.append(host).append("version=163&charset=utf-8&module=mypm&subop=view").append("&touid=").append(uid)
                .append("&page=").append(page);
        return sb.toString();
    }

    //收藏帖子
    public static String collectThreadUrl(Context context, int tid, String formhash) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        // The thread id is sent as "id", and the formhash token from an earlier response must be
        // supplied by the caller.
        sb.append(host).append("module=favthread&version=163&charset=utf-8").append("&id=").append(tid)
                .append("&formhash=").append(formhash);
        return sb.toString();
    }

    //分享帖子
    public static String shareThreadUrl(Context context, int tid) {
        // Uses the bare "forum_host" value rather than "forum_host_url", because this builds a
        // browsable web page link with the mobile=2 view instead of an API call.
        String host = AppDataHelper.getInstance(context).getString("forum_host", null);
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(host).append("/forum.php?mod=viewthread&mobile=2&tid=").append(tid);
        return sb.toString();
    }

    //删除私信
    public static String deleteMessageUrl(Context context, String uid, String formHash) {
        String host = AppDataHelper.getInstance(context).getString("forum_host_url", null);
        StringBuilder sb = new StringBuilder();
        // The uid goes into the array-style deletepm_deluid[] parameter and is appended without
        // encoding, as is the form hash.
        sb.append(host).append("version=163&charset=utf-8&module=delpm&deletesubmit=1").append("&deletepm_deluid[]=")
                .append(uid).append("&formhash=").append(formHash);
        return sb.toString();
    }

    public static String noteListUrl(Context context, int page) {
        StringBuilder url = new StringBuilder();
        // Gets its prefix from ForumHelper.getHostUrl instead of reading "forum_host_url"
        // directly, as do the builders below.
        url.append(ForumHelper.getHostUrl(context)).append("version=163&charset=utf-8&module=mynotelist&page=")
        .append(page);
        return url.toString();
    }

    public static String newFriendUrl(Context context, int page) {
        StringBuilder url = new StringBuilder();
        url.append(ForumHelper.getHostUrl(context))
                .append("version=163&charset=utf-8&module=mynotelist&view=interactive&type=friend&page=")
                .append(page);
        return url.toString();
    }

    public static String systemMsgUrl(Context context, int page) {
        StringBuilder url = new StringBuilder();
        url.append(ForumHelper.getHostUrl(context))
                .append("version=163&charset=utf-8&module=mynotelist&view=system&page=").append(page);
        return url.toString();
    }

    public static String myCollectUrl(Context context, int page) {
        StringBuilder url = new StringBuilder();
        url.append(ForumHelper.getHostUrl(context))
                .append("version=163&charset=utf-8&module=myfavthread&page=").append(page);
        return url.toString();
    }

    //我的帖子
    public static String myPostUrl(Context context) {
        StringBuilder url = new StringBuilder();
        url.append(ForumHelper.getHostUrl(context))
                .append("version=163&module=mythread&charset=utf-8&type=thread&page=%d");
        return url.toString();
    }

    //我的回复
    public static String myReplyUrl(Context context) {
        StringBuilder url = new StringBuilder();
        url.append(ForumHelper.getHostUrl(context))
                .append("version=163&module=mythread&charset=utf-8&type=reply&page=%d");
        return url.toString();
    }

    public static String profileUrl(Context context, int friendUid) {
        StringBuilder url = new StringBuilder();
        url.append(ForumHelper.getHostUrl(context))
                .append("version=163&charset=utf-8&module=profile");
        // A uid of zero or below omits the uid parameter, so the request carries no target user.
        if (friendUid > 0) {
            url.append("&uid=").append(friendUid);
        }
        return url.toString();
    }

    public static String friendPostUrl(Context context, int friendUid, int page) {
        StringBuilder url = new StringBuilder();
        url.append(ForumHelper.getHostUrl(context))
                .append("version=163&charset=utf-8&module=space_thread&uid=").append(friendUid)
                .append("&page=").append(page);
        return url.toString();
    }

    //取消收藏
    public static String deleteCollectUrl(Context context, String favid, String formhash) {
        StringBuilder sb = new StringBuilder();
        sb.append(ForumHelper.getHostUrl(context)).append("version=163&module=favthread&op=delete&deletesubmit=yes")
                .append("&formhash=").append(formhash).append("&favid=").append(favid);
        return sb.toString();
    }

    /**
     * Sends a GET or POST with the stored saltkey and auth cookies plus any extra cookie, trying
     * twice. If the user is marked logged in and the JSON reply's Variables show member_uid "0",
     * it refreshes the cookie through getCookieAndIp and resends, for at most two rounds. It
     * returns the last response body, or null when the URL fails verification or both first
     * attempts fail.
     */
    public static String doHttpWithCookieAndTry(Context context, String urlString, String params, String cookie,
                                                int type) {
        String reqResult = null;

        //检测URL
        if (!Commons.verifyURL(urlString)) {
            return null;
        }

        // Cookie names carry the forum's prefix; with a prefix "ab_" the names become
        // "ab_saltkey=" and "ab_auth=".
        String cookiepre = AppDataHelper.getInstance(context).getString("forum_cookiepre", null);
        String saltkey = cookiepre + "saltkey=";
        String auth = cookiepre + "auth=";

        String cookieAndIp = AppDataHelper.getInstance(context).getString("forum_cookie_auth_ip", "");
        // The stored value must split into exactly three parts, saltkey, auth and ip. Any other
        // count leaves all three empty, so the cookie sent is just ";" and no ip is passed.
        String[] values = cookieAndIp.split(";");
        String oldSk = "";
        String oldAut = "";
        String oldIp = "";
        if (values.length == 3) {
            oldSk = saltkey + Commons.getURLCode(values[0]);
            oldAut = auth + Commons.getURLCode(values[1]);
            oldIp = values[2];
        }

        String oldCookie = oldSk + ";" + oldAut;
        // A caller-supplied cookie string is appended after the forum cookies.
        if (cookie != null) {
            oldCookie = oldCookie + ";" + cookie;
        }

        if (type == HTTP_GET) {
            // At most two attempts; a null result leads to a 100 ms pause, and this pause also
            // runs after the second failure.
            for (int i = 0; i < 2; ++i) {
                reqResult = HttpHelper.doHttpGetWithCookie(urlString, oldCookie, oldIp);
                if (reqResult != null) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < 2; ++i) {
                reqResult = HttpHelper.doHttpPostWithCookie(urlString, params, oldCookie, oldIp);
                if (reqResult != null) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both attempts failed, so the re-login step is skipped.
        if (reqResult == null)
            return null;

        //重新登陆机制
        try {
            // Each round re-parses the latest reqResult, so a successful resend in the first round
            // is checked again before a second refresh is tried.
            for (int i = 0; i < 2; ++i) {
                //用户是否已经登陆
                boolean isLogin = AppDataHelper.getInstance(context).getBoolean("isLogin", false);
                if (!isLogin) {
                    break;
                }

                JSONObject resultJsonObject = new JSONObject(reqResult);
                JSONObject variablesObject = resultJsonObject.optJSONObject("Variables");
                //返回数据不含Variables
                if (variablesObject == null) {
                    break;
                }
                //论坛登录状态有效
                String memberUid = variablesObject.optString("member_uid");
                // optString gives "" when member_uid is absent, and "" is not "0", so a missing
                // uid also counts as a valid login and stops the loop.
                if (memberUid != null && !memberUid.equals("0")) {
                    break;
                }
                // This refreshes the stored cookie as a side effect, and the returned triple is
                // parsed the same way as the stored one above.
                String newCookieAndIp = getCookieAndIp(context);
                values = newCookieAndIp.split(";");
                String newSk = "";
                String newAut = "";
                String newIp = "";
                if (values.length == 3) {
                    newSk = saltkey + Commons.getURLCode(values[0]);
                    newAut = auth + Commons.getURLCode(values[1]);
                    newIp = values[2];
                }
                String newCookie = newSk + ";" + newAut;
                if (cookie != null) {
                    newCookie = newCookie + ";" + cookie;
                }
                // The request is resent only if a non-empty saltkey came back. Otherwise the loop
                // runs again on the same reply, which triggers one more refresh.
                if (newSk.length() > saltkey.length()) {
                    if (type == HTTP_GET) {
                        reqResult = HttpHelper.doHttpGetWithCookie(urlString, newCookie, newIp);
                    } else {
                        reqResult = HttpHelper.doHttpPostWithCookie(urlString, params, newCookie, newIp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reqResult;
    }

    public static String doHttpWithCookieAndTry(Context context, String urlString, String params, int type) {
        return doHttpWithCookieAndTry(context, urlString, params, null, type);
    }

    /**
     * The returned triple is discarded; the refresh matters only because getCookieAndIp stores it,
     * and doHttpWithCookieAndTry reads it back from storage.
     */
    public static String doHttpWithNewCookie(Context context, String urlString, String params, int type) {
        getCookieAndIp(context);
        return doHttpWithCookieAndTry(context, urlString, params, type);
    }

    /**
     * Asks the cookie host for fresh forum credentials. It builds the JSON object {account, host,
     * bintype}, RC4-encrypts it with the app key, Base64-encodes it and URL-encodes the result as
     * the "data" parameter next to "sid". The reply is Base64-decoded and RC4-decrypted with the
     * same key. Code 200 stores "sid;auth_code;ip", and code 201 stores ";;", which clears the
     * stored credentials.
     */
    public static String getCookieAndIp(Context context) {
        String sid = AppDataHelper.getInstance(context).getString("sid", "");
        String cookiehost = AppDataHelper.getInstance(context).getString("forum_cookie_host", "");
        String host = AppDataHelper.getInstance(context).getString("forum_host", null);
        String bytype = AppDataHelper.getInstance(context).getString("forum_bintype", null);

        String data = "";
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("account", AppDataHelper.getInstance(context).getString("account", ""));
            dataObject.put("host", host);
            // bintype is sent as a boolean that is true only when the stored value is exactly "1".
            dataObject.put("bintype", bytype.equals("1"));
            byte[] dataBytes = RC4Utils.encryptData(dataObject.toString().getBytes(), Commons.getRC4Key(context));
            String dataBase64 = Base64Utils.encode(dataBytes);
            data = Commons.getURLCode(dataBase64, "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
            // ";;" splits into zero parts in Java, so callers fail their three-part check and fall
            // back to empty values.
            return ";;";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(cookiehost).append("&data=").append(data).append("&sid=").append(sid);
        String result = HttpHelper.doHttpGet(sb.toString());
        LogHelper.i(TAG, result);
        String aut = null;
        String cookie = null;
        String ip = null;
        // The reply body is expected to be Base64 text of RC4-encrypted JSON, the reverse of the
        // request encoding.
        byte[] retBytes = Base64Utils.decode(result);
        byte[] resultBytes = RC4Utils.decryptData(retBytes, Commons.getRC4Key(context));

        if (null != resultBytes) {
            try {
                String retStr = new String(resultBytes, "UTF-8");
                JSONObject resultJsonObject = new JSONObject(retStr);
                int code = resultJsonObject.optInt("code");
                if (200 == code) {
                    cookie = resultJsonObject.optString("sid");
                    aut = resultJsonObject.optString("auth_code");
                    ip = resultJsonObject.optString("ip");
                    AppDataHelper.getInstance(context).putString("forum_cookie_auth_ip",
                            cookie + ";" + aut + ";" + ip);
                } else if (201 == code) {
                    AppDataHelper.getInstance(context).putString("forum_cookie_auth_ip", ";;");
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // The triple comes from the local variables, not from storage. Only a 200 reply fills
        // them; otherwise each part is concatenated as the text null.
        return cookie + ";" + aut + ";" + ip;
    }

    public static String makeAvatarUrl(Context context, int uid) {
        return makeAvatarUrl(context, uid, false);
    }

    // When middle = true, small images are changed to middle images.
    public static String makeAvatarUrl(Context context, int uid, boolean middle) {
        List<Integer> b = new ArrayList<Integer>();

        while (uid != 0) {
            b.add(uid % 10);
            uid /= 10;
        }
        for (int i = b.size(); i < 9; ++i) {
            b.add(0);
        }
        Collections.reverse(b);

        StringBuilder sb = new StringBuilder();
        //头像服务器域名标识，为空或-1时使用论坛主机
        String unicode = AppDataHelper.getInstance(context).getString("forum_avatar_flag", "");

        // A non-empty flag other than "-1" selects the "uc." subdomain built from the flag; the
        // host fallback is described above.
        if (!unicode.equals("-1") && unicode.length() > 0) {
            sb.append("http://uc.").append(unicode).append(AVATAR_URL_PREFIX);
        } else {
            sb.append("http://").append(ForumHelper.getHost(context)).append(AVATAR_URL_PREFIX_DEFAULT);
        }
        for (int i = 0; i < b.size(); ++i) {
            if (i == 0 || i == 3 || i == 5 || i == 7) {
                sb.append("/");
            }
            sb.append(b.get(i));
        }
        if (middle) {
            sb.append(MIDDLE_AVATAR_URL_TAIL);
        } else {
            // Image type 1 picks the middle size only when the network type is 4 and the small
            // size otherwise. Type 2 always picks middle and type 3 always picks small. Any other
            // value appends no suffix, so the URL ends at the digits.
            int imageTypes = AppDataHelper.getInstance(context).getInt("forum_image_types", 1);
            switch (imageTypes) {
                case 1: {
                    if (4 == NetWorkHelper.getNetworkType(context)) {
                        sb.append(MIDDLE_AVATAR_URL_TAIL);
                    } else {
                        sb.append(SMALL_AVATAR_URL_TAIL);
                    }
                    break;
                }
                case 2: {
                    sb.append(MIDDLE_AVATAR_URL_TAIL);
                    break;
                }
                case 3: {
                    sb.append(SMALL_AVATAR_URL_TAIL);
                    break;
                }
            }
        }
        String url = sb.toString();
        return url;
    }

    /**
     * Opens the user detail screen only if "forum_logined_user_uid" is stored and holds at least
     * two "#"-separated fields. Type 1 marks the logged-in user's own page, when the second field
     * parses to this uid; otherwise the type is 2, which includes a second field that is not
     * numeric.
     */
    public static void goToUserCenter(final Activity context, final int uid, final String username, final String avatarUrl) {
        String uidstr = AppDataHelper.getInstance(context).getString("forum_logined_user_uid", null);
        if (uidstr != null) {
            String[] sArray = uidstr.split("#");
            if (sArray != null && sArray.length > 1) {
                int type = 2;
                try {
                    if (sArray[1] != null && Integer.parseInt(sArray[1]) == uid) {
                        type = 1;
                    }
                } catch (NumberFormatException e) {
                }
                Intent intent = new Intent(context, ForumUserDetailActivityX32.class);
                intent.putExtra("type", type);
                intent.putExtra("uid", uid);
                intent.putExtra("username", username);
                intent.putExtra("avatarurl", avatarUrl);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Replaces the contents of infoList with the parsed sections and returns true only when
     * parsing finished without a JSONException. A null or broken response returns false.
     */
    public static boolean getSectionList(Context context, String res, List<ForumInfo> infoList) {
        boolean haveIndex = false;
        if (null != res) {
            try {
                boolean isMGame = ForumHelper.isMGame(context);
                JSONObject jRoot = new JSONObject(res);
                JSONObject jVariables = jRoot.getJSONObject("Variables");

                if (isMGame) {
                    //单游戏版块
                    JSONArray jSubList = jVariables.getJSONArray("sublist");
                    // Clearing happens only after "Variables" and "sublist" are found, so a
                    // response missing either throws first and leaves the caller's list unchanged.
                    infoList.clear();
                    //过滤重定向版块
                    String rfids = AppDataHelper.getInstance(context).getString("forum_redirect_fids", null);
                    for (int i = 0; i < jSubList.length(); ++i) {
                        JSONObject jObj = jSubList.getJSONObject(i);
                        ForumInfo info = infoFromJson(jObj);
                        boolean isAdd = true;
                        if (null != rfids) {
                            // Redirect fids are a comma-separated list; entries that are not
                            // numbers are skipped, and any match drops the section.
                            String[] fidArray = rfids.split(",");
                            if (null != fidArray)
                                for (int j1 = 0; j1 < fidArray.length; ++j1) {
                                    try {
                                        int j2 = Integer.parseInt(fidArray[j1]);
                                        if (info.fid == j2) {
                                            isAdd = false;
                                            break;
                                        }
                                    } catch (NumberFormatException e) {
                                    }
                                }
                        }
                        //跳过同名版块
                        if (isAdd) {
                            // Sections are de-duplicated by cleaned name, and the first occurrence
                            // wins.
                            for (int j1 = 0; j1 < infoList.size(); ++j1) {
                                if (info.name.equals(infoList.get(j1).name)) {
                                    isAdd = false;
                                    break;
                                }
                            }
                            if (isAdd) {
                                infoList.add(info);
                            }
                        }
                    }
                } else {
                    //all_in_one
                    List<String> fidList = new ArrayList<String>();
                    JSONArray jCatList = jVariables.getJSONArray("catlist");
                    for (int i = 0; i < jCatList.length(); ++i) {
                        JSONObject jObj = jCatList.getJSONObject(i);

                        //添加fid
                        JSONArray jForums = jObj.optJSONArray("forums");
                        if (null != jForums) {
                            for (int j = 0; j < jForums.length(); ++j) {
                                fidList.add(jForums.getString(j));
                            }
                        }
                    }

                    JSONArray fomList = jVariables.getJSONArray("forumlist");
                    SparseArray<ArrayList<ForumInfo>> catForumInfos = new SparseArray<ArrayList<ForumInfo>>();
                    for (int i = 0; i < fomList.length(); ++i) {
                        JSONObject jObj = fomList.getJSONObject(i);
                        //解析版块
                        ForumInfo info = infoFromJson(jObj);
                        //解析子版块
                        JSONArray jSubList = jObj.optJSONArray("sublist");

                        ArrayList<ForumInfo> subInfoList = new ArrayList<ForumInfo>();
                        //添加版块
                        if (info.posts > 0) {
                            subInfoList.add(info);
                        }

                        //添加子版块
                        if (null != jSubList) {
                            for (int j = 0; j < jSubList.length(); j++) {
                                JSONObject jsubObj = jSubList.getJSONObject(j);
                                ForumInfo subInfo = infoFromJson(jsubObj);
                                subInfoList.add(subInfo);
                            }
                        }
                        // If a fid appears twice in forumlist, the later entry replaces the
                        // earlier group.
                        catForumInfos.put(info.fid, subInfoList);
                    }

                    //版块排序
                    infoList.clear();
                    for (int i = 0; i < fidList.size(); ++i) {
                        String fid = fidList.get(i);
                        // A fid that is not a number falls back to 0 and is looked up under that
                        // key.
                        int ifid = 0;
                        try {
                            ifid = Integer.parseInt(fid);
                        } catch (NumberFormatException e) {
                        }
                        ArrayList<ForumInfo> infoArrayList = catForumInfos.get(ifid);
                        if (null == infoArrayList) {
                            continue;
                        }
                        for (int j = 0; j < infoArrayList.size(); ++j) {
                            Log.i(TAG, infoArrayList.get(j).name);
                            boolean isAdd = true;
                            // The same name check as in single-game mode, so a section that
                            // appears under two categories is listed only at its first position.
                            for (int l = 0; l < infoList.size(); ++l) {
                                if (infoArrayList.get(j).name.equals(infoList.get(l).name)) {
                                    isAdd = false;
                                    break;
                                }
                            }
                            if (isAdd) {
                                infoList.add(infoArrayList.get(j));
                            }
                        }
                    }
                }
                haveIndex = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return haveIndex;
    }

    /**
     * Fills a ForumInfo from one forum JSON object. It removes spaces from the name, keeps the
     * text after the first "|" (for example "Game|News" becomes "News") and strips HTML. A missing
     * fid, name or threads field ends parsing early, and the partly filled object is still
     * returned.
     */
    private static ForumInfo infoFromJson(JSONObject jObj) {
        ForumInfo info = new ForumInfo();
        try {
            info.fid = jObj.getInt("fid");
            info.name = jObj.getString("name");
            info.name = info.name.replace(" ", "");
            if (info.name != null && info.name.contains("|")) {
                info.name = info.name.split("\\|")[1];
            }
            if (info.name != null) {
                info.name = Commons.filterHtml(info.name);
            }
            info.threads = jObj.getString("threads");
            try {
                // If posts is not numeric, todayposts is never parsed and both keep their
                // defaults.
                info.posts = Integer.parseInt(jObj.getString("posts"));
                info.todayposts = Integer.parseInt(jObj.getString("todayposts"));
            } catch (NumberFormatException e) {
            }
            info.description = jObj.optString("description");
            info.icon = jObj.optString("icon");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    //获取具体版块内容
    public static String getData(Context context, String apiUrl, int type) {
        String jsonString = null;
        boolean isLogin = AppDataHelper.getInstance(context).getBoolean("isLogin", false);
        if (isLogin) {
            jsonString = doHttpWithCookieAndTry(context, apiUrl, null, type);
        } else {
            jsonString = HttpHelper.doHttpGet(apiUrl);
        }
        return jsonString;
    }
}
