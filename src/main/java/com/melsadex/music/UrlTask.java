/*
 * Hands a string from the page on, chosen by kind: 0 sends the media payload to
 * MelsadexMediaService as an UPDATE (a foreground start when it says "playing":true, since the
 * service then goes foreground), 1 opens an https URL in a browser.
 */
package com.melsadex.music;

import android.content.Intent;
import android.net.Uri;

import unnamed.Done;
import unnamed.Invokable;
import unnamed.StringMatcher;

public final class UrlTask implements Invokable {
    public final String text;
    public final MainActivity activity;
    public final int kind;

    public UrlTask(String text, MainActivity activity, int kind) {
        this.text = text;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            if (this.kind == 0) {
                Intent intent = new Intent(this.activity, MelsadexMediaService.class);
                intent.setAction("com.melsadex.music.action.UPDATE");
                intent.putExtra("payload", this.text);
                if (this.text != null && StringMatcher.contains(this.text, "\"playing\":true", false)) {
                    this.activity.startForegroundService(intent);
                } else {
                    this.activity.startService(intent);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.text));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                this.activity.startActivity(intent);
            }
        } catch (Throwable ignored) {
        }
        return Done.INSTANCE;
    }
}
