/*
 * Drives the X3.2 forum end to end, tapping views by text or id through AppHost. Each test first
 * seeds the server's forum data through ForumData or the app's preferences, and openForum walks
 * from launch to the game's forum home. Each test then checks both the screen and the forum's
 * records on the server, such as posts, favourites, private messages and members. JUnit makes a
 * new instance per test, so host and forum start afresh for each. openForum and openPicture are
 * static so other tests can reuse them.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.netease.gameservice.third.dynamicgrid.DynamicGridView;
import com.netease.gameservice.third.imageviewer.ImagePagerActivity;
import com.netease.gameservice.ui.activity.ForumActivityX32;
import com.netease.gameservice.ui.activity.ForumChatDetailActivityX32;
import com.netease.gameservice.ui.activity.ForumMyCollectActivityX32;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ForumData;
import standin.ServiceArea;

/** The X3.2 forum from the main screen's forum tab, as a new user reaches it (game 1 is an X3.2 forum). */
@RunWith(RobolectricTestRunner.class)
public class ForumX32JobTest {

    private final AppHost host = new AppHost();
    /**
     * Reads and writes the same server the app talks to, so tests can seed data and check what the
     * app sent.
     */
    private final ForumData forum = ForumData.of(AppHost.server());

    /**
     * Start (the first: with the guide; else as one who has seen it), logged in as the app's
     * login stores it, the forum tab, the game "星海远航".
     */
    static void openForum(AppHost host, String account, boolean first) {
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        // Storing the current version name marks the guide as seen, so launch skips it.
        if (!first) {
            prefs.putString("guidance_shown_version", Commons.getAppVersionName(host.getApp()));
        }
        if (account != null) { // logged in before, so the start's session is the account's
            // Stores a token the server issued for the account, with an empty middle argument,
            // before launch so the app starts from it.
            prefs.put(AppHost.server().state().issueToken(account), "", account);
            prefs.putBoolean("isLogin", true);
        }
        host.launch();
        if (first) {
            host.click("guide_enter_btn");
        }
        // The forum tab and then the game both have to be tapped, after the guide if it was shown.
        host.click("论坛");
        host.click("星海远航");
    }

    /** Taps the picture in the post of that text: the image pager opens on the picture's URL. */
    static void openPicture(AppHost host, String postText, String url) {
        TextView post = (TextView) host.find(postText);
        assertNotNull(host.describe(), post);
        // The picture is taken to be the post's first clickable span.
        ClickableSpan[] picture = ((Spanned) post.getText()).getSpans(0, post.length(), ClickableSpan.class);
        picture[0].onClick(post);
        // The span's click starts an activity, which needs the settle before it becomes current.
        host.settle();
        assertEquals(ImagePagerActivity.class, host.current().getClass());
        // The list printed as "[url]" shows that exactly one URL, the picture's, was passed.
        assertEquals("[" + url + "]", host.current().getIntent().getStringArrayListExtra("image_urls").toString());
    }

    /** Types into a field as AppHost.type does, without waiting for the screen to settle. */
    private void fill(String id, String text) {
        // No settle follows, so the caller's next tap acts on the screen as the text left it.
        EditText field = (EditText) host.find(id);
        field.requestFocus();
        // Focus is set on the activity's shadow as well, so code asking the activity for its
        // focused view finds the field.
        shadowOf(host.current()).setCurrentFocus(field);
        field.setText(text);
    }

    @Test
    public void choosingTheGameOpensItsForumHomeWithSectionsAndThreads() {
        openForum(host, "player@163.com", true);
        assertEquals(ForumActivityX32.class, host.current().getClass());
        AppDataHelper prefs = AppDataHelper.getInstance(host.getApp());
        assertEquals("http://forum.example/api/mobile/index.php?", prefs.getString("forum_host_url", null));
        // The logged-in forum user is stored as the forum host, '#', and the member uid, here 2.
        assertEquals("forum.example#2", prefs.getString("forum_logined_user_uid", null));
        String screen = host.describe();
        assertTrue(screen, screen.contains("\"综合讨论\"") && screen.contains("\"攻略心得\""));
        assertFalse(screen, screen.contains("官方网站")); // a redirect section is left out
        assertTrue(screen, screen.contains("\"论坛规则（必读）\"") && screen.contains("\"新版本舰船图鉴\""));
    }

    @Test
    public void aThreadIsReadRepliedToAndKeptAsFavourite() {
        openForum(host, "player@163.com", false);
        host.click("新版本舰船图鉴");
        assertEquals(ForumThreadDetailActivityX32.class, host.current().getClass());
        assertTrue(host.describe().contains("期待新舰船！"));
        forum.reply(2, 1, "图鉴已更新"); // a reply made meanwhile comes in with a tap on the last page's footer
        ListView posts = (ListView) host.find("list");
        // Scrolling to the last row makes the footer a shown view that click can find; click
        // returns whether it found one.
        posts.setSelection(posts.getCount() - 1);
        host.settle();
        assertTrue(host.click("没有更多帖子了"));
        // Scrolled again because the loaded reply is appended below the earlier end.
        posts.setSelection(posts.getCount() - 1);
        host.settle();
        assertNotNull(host.describe(), host.find("图鉴已更新"));
        host.click("星海版主"); // the thread's author: his threads are those of this game's forum only
        String threads = host.describe();
        assertTrue(threads, threads.contains("\"论坛规则（必读）\"") && !threads.contains("幻境新人报到"));
        // The post count of the thread's author is checked: 3.
        assertEquals("3", ((TextView) host.find("tv_forum_user_detail_post_num")).getText().toString());
        host.back();

        fill("content_edittext", "舰船图鉴收下了");
        host.click("send_button");
        // The last post of thread 2 is the one just sent, by member 2, the logged-in user.
        JSONObject last = forum.posts(2).get(forum.posts(2).size() - 1);
        assertEquals("舰船图鉴收下了", last.getString("message"));
        assertEquals(2, last.getIntValue("authorid"));
        // The input is emptied once the reply is sent.
        assertEquals("", ((EditText) host.find("content_edittext")).getText().toString());

        host.click("iv_menu"); // 回复 from the menu of the first reply, "期待新舰船！": a quoted reply
        fill("content_edittext", "同问\n何时上线");
        host.click("send_button");
        ListView list = (ListView) host.find("list");
        list.setSelection(list.getCount() - 1);
        host.settle();
        TextView quote = (TextView) host.find("tv_post_detail_original"); // the quote block, shown
        // The quote holds the quoted author, "发表于", a date and time of digits, dashes, colons and
        // spaces, a newline and the quoted text.
        assertTrue(quote.getText().toString(), quote.getText().toString().matches("星海旅人 发表于 [-0-9: ]+\n期待新舰船！\\s*"));
        // The reply's own text is read from the same row as the quote, reached through the quote's
        // parent.
        TextView text = (TextView) ((View) quote.getParent()).findViewById(R.id.tv_post_detail_message);
        assertEquals("同问\n何时上线", text.getText().toString().trim());

        host.click("titlebar_right_layout2");
        // Any favourite of member 2 with tid 2 counts, whatever its place in the list.
        boolean kept = false;
        for (JSONObject f : forum.favorites(2)) {
            kept |= f.getIntValue("tid") == 2;
        }
        assertTrue(kept);
    }

    @Test
    public void aReplyCarriesAPictureChosenInThePickerAndUploaded() throws Exception {
        SelectImageJobTest device = new SelectImageJobTest();
        // Seeds the device's media with one png in the camera folder, as the picture picker test
        // does.
        device.seed();
        device.picture("DCIM/Camera", "IMG_1.png", "image/png", true);
        openForum(host, "player@163.com", false);
        host.click("新版本舰船图鉴");
        host.click("more_imageview");
        host.click("picture_tool_layout");
        host.click("add_imageview");
        GridView grid = (GridView) host.find("id_gridView");
        // The cell is built from the adapter rather than taken from laid-out children, so position
        // 1 can be tapped even if it was not laid out.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.id_item_image).performClick();
        host.click("done_button");

        fill("content_edittext", "新舰船的截图");
        host.click("send_button");
        String message = forum.posts(2).get(forum.posts(2).size() - 1).getString("message");
        // The sent message is the text, a newline and an [img] tag; group 1 is the uploaded file's
        // key on the image host.
        Matcher url = Pattern.compile("新舰船的截图\n\\[img\\]http://nos\\.example/(.+)\\[/img\\]").matcher(message);
        assertTrue(message, url.matches());
        byte[] kept = ServiceArea.of(AppHost.server()).file(url.group(1));
        assertNotNull(kept);
        // Decoding the stored bytes back to a 64-pixel-wide bitmap shows the picture itself was
        // uploaded.
        assertEquals(64, android.graphics.BitmapFactory.decodeByteArray(kept, 0, kept.length).getWidth());
    }

    @Test
    public void aNewThreadInASectionWithCaptchaIsPosted() {
        openForum(host, "player@163.com", false);
        host.click("攻略心得"); // a section with no thread yet: "暂时还没有帖子"
        View section = NewsJobTest.shownPage(host);
        // In an empty section the loading view carries the empty text, so it is shown.
        assertTrue(section.findViewById(R.id.loading_view).isShown());
        host.click("titlebar_right_4");
        host.click("攻略心得");
        fill("title_edittext", "跃迁路线心得");
        fill("body_edittext", "先走外环再进星门");
        // Sending in this section first asks for a captcha in a dialog.
        host.click("titlebar_right_textview1");

        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView code = (WebView) dialog.findViewById(R.id.code_imageview);
        // The captcha's hash is read from the URL its WebView last loaded, and the server's answer
        // for that hash is typed in.
        String hash = Uri.parse(shadowOf(code).getLastLoadedUrl()).getQueryParameter("sechash");
        ((EditText) dialog.findViewById(R.id.content_edittext)).setText(forum.captcha(hash));
        dialog.findViewById(R.id.rlayout_confirm).performClick();
        host.settle();

        // The first thread of section 712, which must be the new one.
        JSONObject posted = forum.threads(712, false).get(0);
        assertEquals("跃迁路线心得", posted.getString("subject"));
        assertEquals("先走外环再进星门", forum.posts(posted.getIntValue("tid")).get(0).getString("message"));
        assertEquals(ForumActivityX32.class, host.current().getClass());
        assertEquals(section, NewsJobTest.shownPage(host)); // the section's list shows the thread, the empty text is gone
        TextView row = (TextView) section.findViewById(R.id.tv_post_subject);
        assertTrue(row.isShown() && row.getText().toString().equals("跃迁路线心得"));
        assertFalse(section.findViewById(R.id.loading_view).isShown());
    }

    @Test
    public void aReplyNoticeIsListedAndAPrivateMessageIsReadAndAnswered() {
        java.util.List<JSONObject> pms = forum.pmsBetween(2, 1);
        // The dateline is in seconds, so it is multiplied by 1000 before being formatted as hours
        // and minutes; the later checks only look at how the shown times end.
        String at = new java.text.SimpleDateFormat("HH:mm").format(pms.get(pms.size() - 1).getLongValue("dateline") * 1000);
        // A thread by member 2 answered by member 1 gives member 2 a reply notice.
        forum.reply(forum.newThread(711, 2, "我的航线", "求同行", 0).getIntValue("tid"), 1, "一起出发");
        openForum(host, "player@163.com", false);
        // the bell's count stands in a shown layout (ForumActivityX32 shows and hides only the count)
        assertNotNull(host.describe(), host.find("titlebar_new_msg_layout"));
        host.click("titlebar_right_3");
        assertEquals("星海版主", ((TextView) host.find("tv_post_author")).getText().toString());
        assertTrue(((TextView) host.find("tv_post_reply")).getText().toString().endsWith("我的航线"));
        // The notice's time is shown relative to now, in minutes.
        assertTrue(((TextView) host.find("tv_post_time")).getText().toString().endsWith("分钟前"));
        host.click("私信");
        assertTrue(((TextView) host.find("time_textview")).getText().toString().endsWith(at));
        host.click("星海版主");
        assertEquals(ForumChatDetailActivityX32.class, host.current().getClass());
        assertTrue(host.describe().contains("你好，欢迎来到论坛！"));
        assertTrue(((TextView) host.find("tv_sendtime")).getText().toString().endsWith(at));

        fill("content_edittext", "收到，谢谢版主");
        host.click("send_button");
        java.util.List<JSONObject> chat = forum.pmsBetween(2, 1);
        // The sent message is the newest between members 2 and 1 on the server.
        assertEquals("收到，谢谢版主", chat.get(chat.size() - 1).getString("message"));
        assertTrue(host.describe().contains("\"收到，谢谢版主\""));
    }

    @Test
    public void theUserCentreShowsTheMemberAndTheFavourites() {
        // Seeded before the forum opens, so the favourites page loads it from the server.
        forum.addFavorite(2, 1);
        openForum(host, "player@163.com", false);
        host.click("titlebar_right_2");
        String centre = host.describe();
        assertTrue(centre, centre.contains("\"星海旅人\"") && centre.contains("UID: 2"));

        host.click("我的收藏");
        assertEquals(ForumMyCollectActivityX32.class, host.current().getClass());
        assertTrue(host.describe().contains("论坛规则（必读）"));
    }

    @Test
    public void aVisitorRegistersAForumNameAndIsThenLoggedIntoTheForum() {
        // This account has no forum member yet, so opening the forum shows a dialog that asks for
        // a forum name.
        openForum(host, "vip@163.com", false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.content_edittext)).setText("贵宾舰长");
        dialog.findViewById(R.id.rlayout_confirm).performClick();
        host.settle();
        JSONObject member = forum.memberByName("贵宾舰长");
        // The new member is tied to the app account that registered it.
        assertEquals("vip@163.com", member.getString("account"));

        dialog.findViewById(R.id.rlayout_confirm).performClick(); // "done": closes, the forum reloads
        host.settle();
        // The stored forum user takes the uid the server gave the new member.
        assertEquals("forum.example#" + member.getString("uid"),
                AppDataHelper.getInstance(host.getApp()).getString("forum_logined_user_uid", null));
    }


    /** The shown section tabs, in order. */
    private String tabs() {
        TabWidget strip = (TabWidget) host.find("tabs");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < strip.getTabCount(); i++) {
            names.append(((TextView) strip.getChildTabViewAt(i).findViewById(R.id.tab_label)).getText()).append(' ');
        }
        // Labels are joined with single spaces; trim drops the last one, and no tabs gives "".
        return names.toString().trim();
    }

    @Test
    public void theSectionTabsAsEditedOnTheEditPageStayInTheirOrderOnTheForumHome() {
        openForum(host, "player@163.com", false);
        host.click("新版本舰船图鉴"); // the home is left once (and its tabs kept) before the edit
        host.back();
        host.click("btn_forum_edit");
        host.click("同人创作"); // from the grid of the other sections
        DynamicGridView grid = (DynamicGridView) host.find("dynamic_grid");
        // The long press on position 1 starts dragging that item.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1); // "攻略心得"
        View third = grid.getChildAt(3);
        // The centre of the child at 3; a move there and a release drop the dragged item in that
        // place.
        float x = third.getLeft() + third.getWidth() / 2f, y = third.getTop() + third.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        grid.getChildAt(2).findViewById(R.id.item_delete).performClick(); // "建议反馈"
        host.back(); // ends the drag mode
        host.back(); // closes the edit page
        // After the drop and the delete the tabs are in the new order, with the added section
        // last.
        assertEquals("综合讨论 舰队招募 攻略心得 同人创作", tabs());

        host.back();
        // Reopening the game from the recently visited list shows that the order was kept, not
        // just the home's own tabs.
        host.click("iv_forum_game_img1"); // the game among those lately visited
        assertEquals("综合讨论 舰队招募 攻略心得 同人创作", tabs());
    }

    @Test
    public void aLongThreadIsReadOnItsLastPageItsPictureOpenedAndItIsSharedAndShownAsRead() {
        openForum(host, "player@163.com", false);
        host.click("星图航线接龙");
        // The button shows the current page over the page count.
        assertEquals("1/2页", ((TextView) host.find("jump_button")).getText().toString());
        host.click("jump_button");
        host.type("et_page_number", "2");
        host.click("rlayout_confirm");
        assertEquals("2/2页", ((TextView) host.find("jump_button")).getText().toString());

        openPicture(host, "终点星图：\n\uFFFC", "http://images.example/standin/route.png");
        host.back();

        host.click("titlebar_right_layout1");
        host.click("Wechat");
        // The share is checked through the text of the latest toast.
        String shared = ShadowToast.getTextOfLatestToast();
        assertTrue(shared, shared.contains("title=星图航线接龙") && shared.contains("mobile=2&tid=4"));

        host.back();
        // Once read, the thread's title is drawn in the gray text color.
        assertEquals(host.getApp().getResources().getColor(R.color.forum_gray_text_color),
                ((TextView) host.find("星图航线接龙")).getCurrentTextColor());
    }
}
