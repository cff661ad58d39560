/*
 * Abstract base for an adapter link: subclasses do the connecting, state changes and line
 * handling, and notifyState sends each BT_state code to the Handler given at construction. DPFInfo
 * reads both progress and failure codes from that Handler.
 */
package com.garnetia.opldpfmonitorfree;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of an adapter link: the bytes of the line being read, and reports to the handler.
 */
public abstract class ConnectionBase {

    /**
     * The ELM327 command terminator, CR.
     */
    static final byte[] COMMAND_TERMINATOR = {13};

    protected Context context;
    /**
     * Bytes of the line still being read; subclasses fill it, and it lasts between reads because
     * it is created once and final.
     */
    protected final List<Byte> buffer = new ArrayList<>();
    private final Handler handler;

    public ConnectionBase(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public abstract void setState(int state);

    public abstract void connect(String hostport);

    public abstract void disconnect();

    public abstract void onData(String text);

    public abstract void stop();

    public abstract void onConnectFailed();

    public abstract void onConnectionLost();

    /**
     * Posts BT_state=code to the handler, the way ElmProtocol reports its states.
     */
    public void notifyState(int code) {
        // obtainMessage leaves what at 0, so DPFInfo tells these apart from setState's messages
        // only by the BT_state key.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("BT_state", code);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
