/*
 * Returns the application's shared chat message list. It clears the list whenever the account
 * passed in is null or differs from the one seen last, so the list holds messages for one account
 * at a time.
 */
package com.netease.gameservice.util;

import android.content.Context;

import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.model.ChatMessageEntity;

import java.util.List;

public class ChatMessages {

    private static String mAccount = null;

    public static List<ChatMessageEntity> getInstance(Context context, String account) {

        List<ChatMessageEntity> messages = ((GameServiceApplication) context
                .getApplicationContext()).getChatMssageList();

        if (account == null || !account.equals(mAccount)) {
            mAccount = account;
            messages.clear();
        }
        return messages;
    }
}
