package ai.zenlenix.support;

import bridge.ReplyCallback;
import core.PendingReply;
import config.ConfigStore;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class ChannelBridge {
	public static final java.util.Set ALLOWED_ORIGINS = Collections.singleton("https://lumen.example");
	/**
	 * Shared configuration store used by this bridge.
	 */
	public final ConfigStore store;
	public final int maxRetries;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final String sdkVersion;
	public boolean initialized;
	public boolean registered;

	public ChannelBridge(final ConfigStore store) {
		this.store = store;
		// Fixed at construction; nothing shown here reads it.
		this.maxRetries = 25;
		this.sdkVersion = "1.5.6";
	}

	// Hands the reply to the callback on the main thread.
	public void postReply(final ReplyCallback callback, final String json) {
		// Code 7 selects the reply path inside PendingReply.
		mainHandler.post(new PendingReply(this, callback, json, 7));
	}
}
