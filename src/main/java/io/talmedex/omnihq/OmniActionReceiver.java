/*
 * Handles taps on notification action buttons. It reads the data bundle and the action kind from
 * the intent, takes the typed text for replies, then presses the action on a background thread
 * through OmniNotify. It then calls the follow-up that matches approve, done or reply.
 */
package io.talmedex.omnihq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

public class OmniActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context ctx, Intent intent) {
    final Bundle d = intent.getBundleExtra(OmniNotify.EXTRA_DATA);
    final String kind = intent.getStringExtra(OmniNotify.EXTRA_ACTION);
    // Intents that lack either extra are ignored.
    if (d == null || kind == null) return;

    final String reply;
    if ("reply".equals(kind)) {
      Bundle r = RemoteInput.getResultsFromIntent(intent);
      CharSequence typed = r != null ? r.getCharSequence(OmniNotify.REPLY_KEY) : null;
      reply = typed != null ? typed.toString().trim() : "";
      // A blank or whitespace-only reply skips the press and goes straight to afterReply with
      // empty text and no result.
      if (reply.isEmpty()) {
        OmniNotify.afterReply(ctx, d, "", null);
        return;
      }
    } else {
      reply = null;
    }

    // "read" dismisses the notification right away.
    if ("read".equals(kind)) OmniNotify.cancel(ctx, d);

    // Press the action off the main thread; goAsync keeps the receiver alive
    // until it finishes.
    final Context app = ctx.getApplicationContext();
    final PendingResult pr = goAsync();
    new Thread(() -> {
      try {
        // The action id defaults to "" when the bundle has no act. Kinds other than approve, done
        // and reply, such as read, are pressed with no follow-up.
        OmniNotify.Result res = OmniNotify.press(app, d.getString("act", ""), kind, reply);
        if ("approve".equals(kind)) OmniNotify.afterApprove(app, d, res);
        else if ("done".equals(kind)) OmniNotify.afterPress(app, d, res, "Done.");
        else if ("reply".equals(kind)) OmniNotify.afterReply(app, d, reply, res);
      } catch (Exception e) {
        Log.e("OmniNotify", "button failed", e);
      } finally {
        // Calling finish in finally releases the receiver even when the press throws.
        pr.finish();
      }
    }).start();
  }
}
