/*
 * Passes system push messages to a single EventHandler after filtering them. The setters configure
 * an expected message id, a handler and a topic type, and they must be called before broadcasts
 * arrive. Each broadcast's topic is mapped to a MessageType and turned into an Event. A message
 * carrying msgId is delivered only when that id matches; otherwise it is delivered only when the
 * full topic equals the configured type.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import org.json.JSONException;

/**
 * NetEase Push Service System Message Receiver
 */

public class SystemMessageReceiver extends BroadcastReceiver {

    private static final String LOGTAG = LogUtil.makeLogTag(SystemMessageReceiver.class);

    private String id;
    private EventHandler handler;
    /**
     * Overwritten on every broadcast, so after onReceive it holds the last Event that was built,
     * whether or not it was delivered.
     */
    private Event event;
    private String type;

    public void setId(String id) {
        this.id = id;
    }

    public void setHandler(EventHandler handler) {
        this.handler = handler;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i(LOGTAG, "receive system message.");
        
        String topic = intent.getStringExtra("topic");
        String msg = intent.getStringExtra("message");
        LogUtil.i("register receivce", "topic: "+ topic + ", message: "+msg);
        
        // With no handler set, the broadcast is dropped before the topic is parsed.
        if (handler == null) {
            LogUtil.d(LOGTAG, "there is no event handler to receive system message.");
            return;
        }

        MessageType mttmp = init_topic(topic);
        event = Utils.transformEvent(mttmp, msg);
        
        
        if (event.getMsg().has("msgId")) {
            String tmpId;
            try {
                tmpId = event.getMsg().getString("msgId");
                // If no id was set, equals(null) is false and messages that carry msgId are never
                // delivered.
                if (tmpId.equals(id)) {
                    handler.processEvent(event);
                }
            } catch (JSONException e) {
                LogUtil.e(LOGTAG, "get msgId failed --> JSON exception", e);
            }
        }
        else{
            // This compares the whole topic, prefix included, ignoring case; so a topic like
            // "x/broadcast" matches only a type of "x/broadcast", not "broadcast".
            if(topic.equalsIgnoreCase(type)){
                handler.processEvent(event);
            }
        }
    }
    /**
     * A topic with "/" uses the segment after the first slash, so "x/broadcast" maps to broadcast;
     * a topic without one must itself name a constant, or valueOf throws.
     */
    private MessageType init_topic(String type){
        
        MessageType tmp;
        if(type.contains("/")){
            tmp = MessageType.valueOf(type.split("/")[1]);
        }else{
            tmp = MessageType.valueOf(type);
        }
        return tmp;
    }
}
