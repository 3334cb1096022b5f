/*
 * Turns a push payload of string pairs into Android notifications, one per group tag. A payload
 * with a non-empty sender becomes a MessagingStyle conversation merged into whatever this app
 * already shows under that tag; any other payload becomes a flat box with optional buttons.
 * Buttons are PendingIntents to OmniActionReceiver or MainActivity. press(Context, String, String,
 * String) posts an action to the server and returns a Result, which afterPress, afterApprove or
 * afterReply turn into a replacement notification under the same tag. ack reports delivery.
 * Avatars come only from the origin's /f/ path; otherwise initials are drawn.
 */
package io.talmedex.omnihq;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class OmniNotify {

	private static final String TAG = "OmniNotify";
	/**
	 * Every post and cancel pairs the group tag with this fixed id, so a group holds at most one
	 * notification and each new post replaces it.
	 */
	private static final int ID = 1;     // one notification per group tag
	private static final String ORIGIN = System.getProperty("omnihq.origin", "https://app.example");

	static final String EXTRA_ACTION = "ohq.action";
	static final String EXTRA_DATA = "ohq.data";
	static final String REPLY_KEY = "ohq.reply";

	// The OmniHQ violet, as an ARGB int (#7238da -> 0xFF7238DA).
	private static final int VIOLET = 0xFF7238DA;

	private OmniNotify() {}

	// Build and post (or, for messages, update in place) one wake.
	static void show(Context ctx, Map<String, String> data) {
		// A Bundle allows defaults on missing keys and can travel whole inside a PendingIntent
		// extra (see the press builder).
		Bundle d = new Bundle();
		for (Map.Entry<String, String> e : data.entrySet()) d.putString(e.getKey(), e.getValue());

		// Runs before any post, because on API 26 and up a notification on a channel that does not
		// exist is not shown.
		ensureChannels(ctx);

		String sender = d.getString("sender", "");
		if (!sender.isEmpty()) {
			// A message: a conversation. Building the next installment means finding
			// the one still up and putting this message into it, not starting over.
			Person person = new Person.Builder().setName(sender)
					.setKey(d.getString("senderId", sender))
					.setIcon(IconCompat.createWithBitmap(face(sender, d.getString("avatar", ""))))
					.build();
			// The existing thread is fetched first so its earlier lines survive; the new line is
			// appended with the current time.
			MessagingStyle style = currentStyle(ctx, d);
			style.addMessage(d.getString("body", ""), System.currentTimeMillis(), person);
			// silent is false here so a new message alerts; afterReply passes true instead.
			post(ctx, d, message(ctx, d, style, person, false));
		} else {
			post(ctx, d, approval(ctx, d));
		}
	}

	// ---- builders ----------------------------------------------------------------------------

	private static Builder base(Context ctx, Bundle d) {
		// Only the exact string "1" counts as loud. Priority only matters below API 26, where
		// channel importance does not apply.
		boolean loud = "1".equals(d.getString("loud"));
		Builder n = new Builder(ctx, d.getString("channel", "updates"))
			.setSmallIcon(R.drawable.ic_stat_omnihq)
			.setColor(VIOLET)
			.setAutoCancel(true)
			.setOnlyAlertOnce(false)
			.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
			.setPriority(loud ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
			.setContentIntent(open(ctx, d, "tap"));
		String sub = d.getString("subtitle", "");
		if (!sub.isEmpty()) n.setSubText(sub);
		return n;
	}

	// An approval: one flat box, a title and the thing being asked about, Approve and Decline.
	private static Notification approval(Context ctx, Bundle d) {
		String title = d.getString("title", "OmniHQ");
		String body = d.getString("body", "");
		Builder n = base(ctx, d)
			.setContentTitle(title)
			.setContentText(body)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
			.setCategory(NotificationCompat.CATEGORY_REMINDER);

		// Buttons appear only when the category matches and "act" is non-empty; otherwise the box
		// has just the tap action.
		if ("OHQ_APPROVAL".equals(d.getString("category"))
				&& !d.getString("act", "").isEmpty()) {
			// On API 31 and up, setAuthenticationRequired makes the device unlock before the
			// broadcast fires.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				n.addAction(new Action.Builder(0, "Approve", press(ctx, d, "approve", false))
					.setAuthenticationRequired(true).setShowsUserInterface(false).build());
			} else {
				// Below 12 there is no guarded broadcast; open the request instead.
				n.addAction(new Action.Builder(0, "Approve", open(ctx, d, "approve")).build());
			}
			// Decline opens the app on every API level rather than acting from the shade.
			n.addAction(new Action.Builder(0, "Decline", open(ctx, d, "decline")).build());
		} else if ("OHQ_TASK".equals(d.getString("category"))
				&& !d.getString("act", "").isEmpty()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				n.addAction(new Action.Builder(0, "Mark done", press(ctx, d, "done", false))
					.setAuthenticationRequired(true).setShowsUserInterface(false).build());
			} else {
				n.addAction(new Action.Builder(0, "Mark done", open(ctx, d, "done")).build());
			}
		}
		return n.build();
	}

	// A message: the conversation with the new line added. Android builds the formatted
	// bubbles from this.
	private static Notification message(Context ctx, Bundle d, MessagingStyle style, Person person, boolean silent) {
		String convo = d.getString("convo", "");
		// With no "convo" the title is null and the thread is laid out as one-to-one.
		style.setConversationTitle(convo.isEmpty() ? null : convo);
		style.setGroupConversation(!convo.isEmpty());

		Builder n = base(ctx, d)
			.setStyle(style)
			.setCategory(NotificationCompat.CATEGORY_MESSAGE)
			.setContentTitle(d.getString("title", ""))
			.setContentText(d.getString("body", ""))
			.setOnlyAlertOnce(silent)
			.setSilent(silent);

		// The shortcut is what promotes the notification into the conversation area. The id
		// is the group tag, so one conversation keeps one shortcut.
		String sid = conversationShortcut(ctx, d, person);
		// A null id means the shortcut failed; the notification is posted without it.
		if (sid != null) n.setShortcutId(sid);

		if ("OHQ_MESSAGE".equals(d.getString("category"))
				&& !d.getString("act", "").isEmpty()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// The typed text comes back in the fired intent's RemoteInput results under
				// REPLY_KEY.
				RemoteInput ri = new RemoteInput.Builder(REPLY_KEY).setLabel("Reply").build();
				n.addAction(new Action.Builder(0, "Reply", press(ctx, d, "reply", true))
					.addRemoteInput(ri)
					.setAllowGeneratedReplies(true)
					.setSemanticAction(Action.SEMANTIC_ACTION_REPLY)
					.setShowsUserInterface(false)
					.setAuthenticationRequired(true)
					.build());
			} else {
				n.addAction(new Action.Builder(0, "Reply", open(ctx, d, "reply")).build());
			}
			// Unlike Reply, Mark as read has no unlock requirement.
			n.addAction(new Action.Builder(0, "Mark as read", press(ctx, d, "read", false))
				.setSemanticAction(Action.SEMANTIC_ACTION_MARK_AS_READ)
				.setShowsUserInterface(false)
				.build());
		}
		return n.build();
	}

	// The style of the notification already up for this group, if any; otherwise the start
	// of a new conversation.
	private static MessagingStyle currentStyle(Context ctx, Bundle d) {
		StatusBarNotification sbn = active(ctx, d.getString("group", "omnihq"));
		// Extraction yields null when the live notification has no MessagingStyle, such as an
		// approval box under the same tag, and then a fresh thread starts.
		MessagingStyle s = sbn != null
			? MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification()) : null;
		// The "You" person stands for the user; lines added with a null person, as in afterReply,
		// are shown as theirs.
		return s != null ? s
			: new MessagingStyle(new Person.Builder().setName("You").setKey("me").build());
	}

	private static StatusBarNotification active(Context ctx, String tag) {
		NotificationManager nm = ContextCompat.getSystemService(ctx, NotificationManager.class);
		if (nm == null) return null;
		try {
			// getActiveNotifications lists only this app's notifications. Any failure is swallowed
			// and treated as nothing being up.
			for (StatusBarNotification s : nm.getActiveNotifications())
				if (tag.equals(s.getTag()) && s.getId() == ID) return s;
		} catch (Exception ignored) { }
		return null;
	}

	// Publish (or refresh) the conversation's shortcut and return its id. Null means it could
	// not be made, and the notification is posted without it: it still has to arrive.
	private static String conversationShortcut(Context ctx, Bundle d, Person person) {
		try {
			// The shortcut id is the group tag, so pushing again updates that conversation's one
			// shortcut.
			String tag = d.getString("group", "omnihq");
			// The label prefers the conversation name, then the sender.
			String name = !d.getString("convo", "").isEmpty() ? d.getString("convo", "")
				: d.getString("sender", "OmniHQ");
			Intent open = new Intent(Intent.ACTION_VIEW,
					Uri.parse(ORIGIN + d.getString("link", "/")))
				.setClass(ctx, MainActivity.class)
				.putExtra("link", d.getString("link", "/"))
				.putExtra("kind", d.getString("kind", ""))
				.putExtra("group", tag);
			ShortcutInfoCompat sc = new ShortcutInfoCompat.Builder(ctx, tag)
				.setShortLabel(name)
				.setLongLived(true)
				.setPerson(person)
				.setIcon(person.getIcon())
				.setIntent(open)
				.build();
			ShortcutManagerCompat.pushDynamicShortcut(ctx, sc);
			return tag;
		} catch (Exception x) {
			return null;
		}
	}

	private static void post(Context ctx, Bundle d, Notification n) {
		// On API 33 and up, without the runtime permission nothing is posted and no error is
		// raised.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) return;
		try {
			// A missing group falls back to "omnihq" here, as in the lookup in active and the shortcut.
			NotificationManagerCompat.from(ctx).notify(d.getString("group", "omnihq"), ID, n);
		} catch (SecurityException x) {
			Log.w(TAG, "notifications are off");
		}
	}

	static void cancel(Context ctx, Bundle d) {
		// Uses the same tag default as post, so it clears what post would have shown.
		NotificationManagerCompat.from(ctx).cancel(d.getString("group", "omnihq"), ID);
	}

	// ---- channels -----------------------------------------------------------------------------

	// Channel importance is fixed at creation, so these are made once and left alone. Names and
	// descriptions are what people read in system settings.

	private static void ensureChannels(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = ContextCompat.getSystemService(ctx, NotificationManager.class);
		if (nm == null) return;
		// Each row holds the id, the visible name, the description and the importance, the last
		// parsed back to an int below.
		String[][] def = {
			{ "messages", "Messages", "Direct messages, mentions and replies to you",
			  String.valueOf(NotificationManager.IMPORTANCE_HIGH) },
			{ "approvals", "Approvals", "Leave, attendance and reviews waiting for you",
			  String.valueOf(NotificationManager.IMPORTANCE_HIGH) },
			{ "work", "Work", "Tasks assigned to you, due soon or overdue",
			  String.valueOf(NotificationManager.IMPORTANCE_DEFAULT) },
			{ "updates", "Updates", "Decisions, documents and team news",
			  String.valueOf(NotificationManager.IMPORTANCE_LOW) }
		};
		for (String[] c : def) {
			if (nm.getNotificationChannel(c[0]) != null) continue;       // importance is immutable once made
			NotificationChannel ch = new NotificationChannel(c[0], c[1], Integer.parseInt(c[3]));
			ch.setDescription(c[2]);
			// Lockscreen shows these channels' notifications only in redacted form.
			ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			ch.setLightColor(VIOLET);
			nm.createNotificationChannel(ch);
		}
	}

	// ---- intents ------------------------------------------------------------------------------

	// Tap: open the exact item at its deep link. Each tap gets its own request code so
	// neighbouring items never share a PendingIntent.
	private static PendingIntent open(Context ctx, Bundle d, String action) {
		String group = d.getString("group", "");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + d.getString("link", "/")),
			ctx, MainActivity.class);
		// NEW_TASK is needed when starting an activity from outside one; SINGLE_TOP sends the
		// intent to an instance already on top.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("link", d.getString("link", "/"));
		i.putExtra("kind", d.getString("kind", ""));
		i.putExtra("group", group);
		// Group "g1" with "tap" hashes "g1:open:tap". With FLAG_UPDATE_CURRENT, a later post for
		// the same group and action rewrites the extras of the existing PendingIntent.
		int code = (group + ":open:" + action).hashCode();
		return PendingIntent.getActivity(ctx, code, i,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// A press to act: Approve, Mark done, Reply, Mark as read. These go to the broadcast receiver
	// with the notification's data. The request code is scoped per group and action so concurrent
	// presses never collide. Reply is the only one that fills in an answer when it fires, so it
	// alone is mutable; the rest are immutable so no other app can rewrite the extras.
	private static PendingIntent press(Context ctx, Bundle d, String action, boolean reply) {
		Intent i = new Intent(ctx, OmniActionReceiver.class);
		// Carries the whole payload, so the receiver can act and rebuild the notification without
		// the original map.
		i.putExtra(EXTRA_DATA, new Bundle(d));
		i.putExtra(EXTRA_ACTION, action);
		// Reply must be mutable because the system writes the typed text into the intent when it
		// fires.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT
			| (reply ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
		// Example: group "g1" and action "approve" give the code of "g1:press:approve".
		int code = (d.getString("group", "") + ":press:" + action).hashCode();
		return PendingIntent.getBroadcast(ctx, code, i, flags);
	}

	// ---- acknowledgement ----------------------------------------------------------------------

	// Tell the server a message showed up.
	static void ack(final String msgId) {
		// Only exactly 64 lowercase hex characters pass; null, uppercase or any other length sends
		// nothing.
		if (msgId == null || !msgId.matches("[a-f0-9]{64}")) return;
		HttpURLConnection conn = null;
		try {
			// The envelope is {"t":"","fn":"push.ack","args":[msgId]}.
			byte[] body = new JSONObject()
				.put("t", "")
				.put("fn", "push.ack")
				.put("args", new JSONArray().put(msgId))
				.toString().getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) new URL(ORIGIN + "/api").openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("content-type", "application/json");
			// The body stream is closed before the status is read.
			try (OutputStream os = conn.getOutputStream()) { os.write(body); }
			// The status itself is ignored; failures are only logged.
			conn.getResponseCode();                            // send the request and read the status
		} catch (Exception x) {
			Log.w(TAG, "could not acknowledge a message", x);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	// What a press did: whether it went through, the text to show, and the next action, if any.
	static final class Result {
		/**
		 * ok is false for both server refusals and network failures; text then holds the message
		 * to show.
		 */
		final boolean ok;
		/**
		 * text may be empty on success; next is null when no further action follows.
		 */
		final String text, next;
		Result(boolean ok, String text, String next) {
			this.ok = ok; this.text = text; this.next = next;
		}
	}

	// Act from a notification button: posts the message id, the action and any reply text,
	// and returns what happened.
	static Result press(Context ctx, String msgId, String act, String reply) {
		HttpURLConnection conn = null;
		try {
			JSONArray args = new JSONArray().put(msgId).put(act);
			// args is [msgId, act] or, with a reply, [msgId, act, reply].
			if (reply != null) args.put(reply);
			byte[] body = new JSONObject()
				.put("t", "")
				.put("fn", "push.act")
				.put("args", args)
				.toString().getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) new URL(ORIGIN + "/api").openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(12000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("content-type", "application/json");
			try (OutputStream os = conn.getOutputStream()) { os.write(body); }
			// A non-2xx status makes getInputStream throw, and a body over 64 KiB throws in
			// readBytes; both end in the no-connection result below.
			JSONObject env = new JSONObject(read(conn.getInputStream(), 65536));
			// A missing or false "ok" is a refusal; the server's "error" text is used when
			// present.
			if (!env.optBoolean("ok"))
				return new Result(false, env.optString("error",
					"That didn't go through. Open OmniHQ to try again."), null);
			JSONObject data = env.optJSONObject("data");
			// Example: data {"text":"Sent","next":"x"} gives Result(true, "Sent", "x"); without
			// "next", next stays null.
			return new Result(true, data != null ? data.optString("text", "") : "",
				data != null && data.has("next") ? data.optString("next") : null);
		} catch (Exception x) {
			return new Result(false, "No connection. Open OmniHQ to try again.", null);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	// Approvals end here; the result is shown silently and briefly.
	static void afterApprove(Context ctx, Bundle d, Result r) {
		afterPress(ctx, d, r, "Approved.");
	}

	// Replace the box with what the press did: briefly on success, with the error otherwise.
	static void afterPress(Context ctx, Bundle d, Result r, String success) {
		// The channel falls back to "approvals" here, not "updates" as in base.
		Builder b = new Builder(ctx, d.getString("channel", "approvals"))
			.setSmallIcon(R.drawable.ic_stat_omnihq)
			.setColor(VIOLET)
			.setAutoCancel(true)
			.setSilent(true)
			.setOnlyAlertOnce(true)
			.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
			.setContentIntent(open(ctx, d, "tap"));
		if (r.ok) {
			// Example: ok with empty text shows "Approved." over the original title, then removes
			// itself after 6000 ms.
			b.setContentTitle(r.text.isEmpty() ? success : r.text)
			 .setContentText(d.getString("title", ""))
			 .setTimeoutAfter(6000);
		} else {
			// A failure stays up with no timeout and no buttons, so the user can only tap through
			// to the app.
			b.setContentTitle(d.getString("title", "OmniHQ"))
			 .setContentText(r.text)
			 .setStyle(new NotificationCompat.BigTextStyle().bigText(r.text));
		}
		post(ctx, d, b.build());
	}

	// A send from a notification reply box. Every completed send adds the user's line to the thread
	// and either leaves the conversation listening again or closes it.
	static void afterReply(Context ctx, Bundle d, String text, Result r) {
		// Works on a copy so the caller's bundle keeps its original "act" and "subtitle".
		Bundle nd = new Bundle(d);
		MessagingStyle style = currentStyle(ctx, d);
		// Built without an icon, so no avatar is fetched again on reply.
		Person person = new Person.Builder().setName(d.getString("sender", ""))
			.setKey(d.getString("senderId", "")).build();
		// A null result matches neither branch: the thread is reposted unchanged, and its buttons
		// come back if "act" is still set.
		if (r != null && r.ok) {
			// A null person marks the line as the user's own.
			style.addMessage(text, System.currentTimeMillis(), (Person) null);
			if (r.next != null) nd.putString("act", r.next);   // still listening, for the next line
			else nd.remove("act");                             // done
			// Clears a "Not sent" note left by an earlier failed send.
			nd.remove("subtitle");
		} else if (r != null) {
			// The failed text is not added to the thread; the note is shown as subtext instead.
			nd.putString("subtitle", "Not sent: " + r.text);
			// An empty "act" makes message add no Reply or Mark as read buttons.
			nd.putString("act", "");
		}
		// Posted silently, so updating the thread makes no sound.
		post(ctx, nd, message(ctx, nd, style, person, true));
	}

	// ---- avatar -------------------------------------------------------------------------------

	// The sender's photo from the /f/ mirror, else a rounded initials bitmap.
	private static Bitmap face(String sender, String url) {
		// Only the OmniHQ file mirror; never an arbitrary URL out of a message.
		Bitmap photo = url.startsWith(ORIGIN + "/f/") ? fetch(url) : null;
		// An empty or foreign url, a failed fetch or an undecodable image all fall through to
		// initials.
		if (photo != null) return round(photo);
		return initials(sender);
	}

	private static Bitmap fetch(String url) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(6000);
			if (c.getResponseCode() != 200) return null;
			// A body over the ceiling throws, which is caught below and yields null.
			byte[] b = readBytes(c.getInputStream(), 3 * 1024 * 1024);    // 3 MiB ceiling
			// Decode no larger than an avatar needs.
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only pass reads the dimensions without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(b, 0, b.length, o);
			int sample = 1;
			while (o.outWidth / (sample * 2) >= 256 && o.outHeight / (sample * 2) >= 256) sample *= 2;
			// Fresh options, so the second pass decodes pixels instead of bounds only.
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			// Returns null when the bytes are not an image.
			return BitmapFactory.decodeByteArray(b, 0, b.length, o);
		} catch (Exception x) {
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}

	private static Bitmap round(Bitmap src) {
		// The side is the shorter edge. Example: 600x450 gives 450, and the shift of -75 on x
		// crops the centre.
		int s = Math.min(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		m.setTranslate(-(src.getWidth() - s) / 2f, -(src.getHeight() - s) / 2f);
		shader.setLocalMatrix(m);
		p.setShader(shader);
		// Only the circle is painted; the corners stay transparent.
		new Canvas(out).drawCircle(s / 2f, s / 2f, s / 2f, p);
		return out;
	}

	// The sender's initials on the brand violet, drawn as a circular avatar.
	static Bitmap initials(String sender) {
		int size = 192;
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(VIOLET);
		c.drawCircle(size / 2f, size / 2f, size / 2f, p);
		p.setColor(Color.WHITE);
		p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(size * 0.4f);
		// Centre the text vertically, not on the baseline.
		float y = size / 2f - (p.descent() + p.ascent()) / 2f;
		c.drawText(letters(sender), size / 2f, y, p);
		return out;
	}

	private static String letters(String name) {
		// A blank name splits to a single empty part, which is skipped below.
		String[] parts = name.trim().split("\\s+");
		StringBuilder sb = new StringBuilder();
		// The limit counts chars, so a letter outside the BMP counts as two.
		for (int i = 0; i < parts.length && sb.length() < 4; i++) {
			// Middle parts are skipped: "Ana Maria Lopez" gives "AL" and "Ana" gives "A".
			if (i > 0 && i < parts.length - 1) continue;       // first and last name only
			if (parts[i].isEmpty()) continue;
			// One code point, so a name in another script comes out whole.
			sb.appendCodePoint(Character.toUpperCase(parts[i].codePointAt(0)));
		}
		// Falls back to "?" when no part had a letter.
		return sb.length() == 0 ? "?" : sb.toString();
	}

	// ---- small io -----------------------------------------------------------------------------

	private static String read(InputStream in, int cap) throws IOException {
		// Decoded as UTF-8, the same charset the request bodies are written in.
		return new String(readBytes(in, cap), StandardCharsets.UTF_8);
	}

	// Reads the whole stream, up to cap bytes, and closes it.
	private static byte[] readBytes(InputStream in, int cap) throws IOException {
		// Closes the given stream on every path, including the too-large throw.
		try (InputStream src = in; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
			byte[] tmp = new byte[8192];
			int n, total = 0;
			while ((n = src.read(tmp)) > 0) {
				total += n;
				// The check comes before the write, so exactly cap bytes pass and one more throws.
				if (total > cap) throw new IOException("too large");
				buf.write(tmp, 0, n);
			}
			return buf.toByteArray();
		}
	}
}
