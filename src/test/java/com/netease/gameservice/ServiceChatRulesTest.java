package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.netease.gameservice.model.ChatMessageEntity;
import com.netease.gameservice.model.GmProfile;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.VIPChatUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceArea;

/** The rules the chat rests on: the chat cipher, how server rows become list rows, the profile. */
@RunWith(RobolectricTestRunner.class)
public class ServiceChatRulesTest {

    @Test
    public void chatTextIsReadableUnderTheUserPartOfTheAccountInAnyCaseAndNotUnderAnother() {
        // The sender's account is in mixed case while both readers below use lower case, which
        // shows that case does not change the key.
        String sent = VIPChatUtils.encodeMessage("你好 [emoji ajmd001_0_png]", "Vip@163.com");
        // the server's own RC4 and MD5 read it under the account's key
        assertEquals("你好 [emoji ajmd001_0_png]", ServiceArea.decode("vip@163.com", sent));
        assertEquals("你好 [emoji ajmd001_0_png]", VIPChatUtils.decodeMessage(sent, "vip@163.com"));
        assertEquals(VIPChatUtils.getChatKey("vip@163.com"), VIPChatUtils.getChatKey("VIP@163.net"));
        // A different user part gives a different key, and that key does not return the text.
        assertNotEquals("你好 [emoji ajmd001_0_png]", VIPChatUtils.decodeMessage(sent, "player@163.com"));
        // A blank account yields no key at all rather than a key built from whitespace.
        assertNull(VIPChatUtils.getChatKey(" "));
    }

    @Test
    public void serverRowsBecomeSentReceivedPictureEmojiUnsupportedAndInviteRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored account is the same one row encodes content under.
        AppDataHelper.getInstance(context).putString("account", "vip@163.com");
        // A plain NOL row with direction 0 becomes type 4 and keeps the server's id; the same kind
        // of row with direction 1 becomes type 1.
        ChatMessageEntity text = row(context, 7, 0, "NOL", "在吗", "k1");
        assertEquals(4, text.getType());
        assertEquals("在吗", text.getText());
        assertEquals(7, text.getId());
        assertEquals(1, row(context, 8, 1, "NOL", "在", "k2").getType());
        // An [img ...] tag with direction 0 becomes type 6, with the url taken from inside the
        // tag.
        ChatMessageEntity picture = row(context, 9, 0, "NOL", "[img http://nos.example/b/1.jpg]", "");
        assertEquals(6, picture.getType());
        assertEquals("http://nos.example/b/1.jpg", picture.getUrl());
        // An [emoji ...] tag with direction 1 becomes type 2, and its name is looked up as a
        // drawable of the app's package.
        ChatMessageEntity emoji = row(context, 10, 1, "NOL", "[emoji ajmd001_0_png]", "");
        assertEquals(2, emoji.getType());
        assertEquals(context.getResources().getIdentifier("ajmd001_0_png", "drawable", context.getPackageName()),
                emoji.getResourceId());
        // A tag the app does not know keeps a type but shows a fixed notice in place of its
        // content.
        assertEquals("收到一条此版本不支持的消息", row(context, 11, 0, "NOL", "[video x]", "").getText());
        // the evaluation invite has a key like every row, so the send loop can compare it
        ChatMessageEntity invite = row(context, 12, 0, "PEN", "", null);
        // A PEN row sent without a key still gets "" as its key rather than null.
        assertEquals(7, invite.getType());
        assertEquals("", invite.getKey());
        // STATUS rows yield no list row at all.
        assertNull(row(context, 13, 0, "STATUS", "ONLINE", ""));
    }

    private static ChatMessageEntity row(Context context, int id, int direction, String type, String text, String key)
            throws Exception {
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("content", ServiceArea.encode("vip@163.com", text));
        row.put("time", 1765600000000L);
        row.put("direction", direction);
        row.put("type", type);
        if (key != null) {
            row.put("key", key);
        }
        return VIPChatUtils.convertMessage(context, row);
    }

    @Test
    public void aProfileWithoutPicturesStillHasItsInfo() throws Exception {
        // The JSON has no picture field, so the profile must fall back to an empty imageUrls array
        // rather than null.
        GmProfile p = new GmProfile(new JSONObject("{\"workid\":\"1002\",\"star\":4,\"onlineStatus\":\"LEAVE\","
                + "\"info\":{\"nick\":\"小航\",\"gender\":\"男\"}}"));
        assertEquals("小航", p.nickname);
        assertEquals("男", p.sex);
        assertEquals(0, p.imageUrls.length);
        // Rebuilding from getJsonString's output has to keep the info fields, here the nickname.
        GmProfile back = new GmProfile(new JSONObject(p.getJsonString()));
        assertEquals("小航", back.nickname);
    }
}
