package com.netease.share.sticker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.netease.gameservice.util.ForumHelper;
import com.netease.share.sticker.view.EmoticonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The emoji text the picker inserts, and the delete that takes it out again. */
@RunWith(RobolectricTestRunner.class)
public class EmojiUtilTest {

    @Test
    public void everyEmojiIsItsOwnTextAndOneDeleteTakesItWhole() {
        int count = EmojiUtil.getDisplayCount();
        // The picker shows EMOJI_PER_PAGE per page, so the count must fill whole pages.
        assertEquals(0, count % EmoticonView.EMOJI_PER_PAGE); // full pages
        Set<String> seen = new HashSet<String>();
        EditText input = new EditText(RuntimeEnvironment.getApplication());
        for (int i = 0; i < count; i++) {
            String emoji = EmojiUtil.getDisplayText(i);
            // A duplicate text would make two emoji indistinguishable once inserted.
            assertTrue(emoji, seen.add(emoji));
            // the forum keeps three-byte UTF-8 text
            assertTrue(emoji, emoji.getBytes(StandardCharsets.UTF_8).length <= 3);
            // The "ab" prefix checks that the delete takes only the emoji, all of it.
            input.setText("ab" + emoji);
            input.setSelection(input.length());
            ForumHelper.deleteEmotionInEditText(input);
            assertEquals("ab", input.getText().toString());
        }
        // at the start of the text delete does nothing
        input.setSelection(0);
        ForumHelper.deleteEmotionInEditText(input);
        assertEquals("ab", input.getText().toString());
    }
}
