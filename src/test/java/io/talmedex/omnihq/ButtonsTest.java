/*
 * Robolectric tests for the actions on posted notifications. A message is delivered with
 * PushTest.deliver, and a button's PendingIntent is sent as the system would send it.
 * OmniActionReceiver is then expected to call push.act on the AppServer and repost the
 * notification under the same group with the server's answer. Notifications are read back by group
 * through PushTest.shown, and AppServer.presses records every push.act argument list. The last
 * test checks that the tap, Decline and a conversation shortcut each start MainActivity with link,
 * kind and group, and that the bridge then opens the server origin plus that link.
 */
package io.talmedex.omnihq;

import static io.talmedex.omnihq.PushTest.buttons;
import static io.talmedex.omnihq.PushTest.deliver;
import static io.talmedex.omnihq.PushTest.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat.MessagingStyle;

import io.talmedex.omnihq.stubs.AppServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: notification buttons act through OmniActionReceiver; taps open MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {

  @Before
  public void allowNotifications() throws Exception {
    Host.server();
    // The WebView package is needed here because assertOpens launches MainActivity with its
    // bridge.
    Host.webView();
    shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  private static PendingIntent button(String group, String title) {
    // Matches on the visible title; the first match wins, and no match fails the test.
    for (Notification.Action a : shown(group).actions) if (a.title.toString().equals(title)) return a.actionIntent;
    throw new AssertionError("no button " + title);
  }

  private static String title(Notification n) {
    return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  // Presses the button as the system does and waits until the notification under the group changes.
  private static Notification press(String group, String title, String typed) throws Exception {
    // Kept for an identity check: press returns only once a different Notification object is found
    // for the group, whether reposted or gone.
    Notification before = shown(group);
    Intent fill = new Intent();
    if (typed != null) {
      Bundle r = new Bundle();
      r.putCharSequence("ohq.reply", typed);
      // The typed text is attached under the remote inputs of the first action, which for a
      // message is Reply, using the key ohq.reply that this input declares.
      RemoteInput.addResultsToIntent(shown(group).actions[0].getRemoteInputs(), fill, r);
    }
    // The fill-in intent is merged into the PendingIntent on send, which is how the typed result
    // reaches the receiver.
    button(group, title).send(Host.app(), 0, fill);
    // If nothing changes for the group, await fails with timed out after 10 s.
    Host.await(() -> shown(group) != before);
    return shown(group);
  }

  private static String lastPress() throws Exception {
    List<String> p = Host.server().presses();
    // Throws if the server has recorded no press at all.
    return p.get(p.size() - 1);
  }

  @Test
  public void approveActsAtTheServerAndShowsTheResult() throws Exception {
    deliver("ohq", "2", "title", "Leave request", "group", "ap", "category", "OHQ_APPROVAL", "act", "m1");
    Notification n = press("ap", "Approve", null);
    // The args arrive as the message's act id followed by the action name.
    assertEquals("[\"m1\",\"approve\"]", lastPress());
    assertEquals("Approved by you.", title(n));
    assertEquals("Leave request", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // A result stays up for 6000 ms. It is expected on approvals even though the delivery named no
    // channel.
    assertEquals(6000, n.getTimeoutAfter());
    assertEquals("approvals", n.getChannelId());

    // A second press of the same act is refused, and the refusal stays up.
    deliver("ohq", "2", "title", "Leave request", "group", "ap", "category", "OHQ_APPROVAL", "act", "m1");
    // The server keys each action as id/act, so m1/approve is refused the second time.
    n = press("ap", "Approve", null);
    assertEquals("Leave request", title(n));
    assertEquals("This was already handled.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // A timeout of 0 means the refusal is not removed automatically.
    assertEquals(0, n.getTimeoutAfter());
  }

  @Test
  public void markDoneShowsTheResultOrNoConnection() throws Exception {
    deliver("ohq", "2", "title", "Report", "group", "dn", "channel", "work", "category", "OHQ_TASK", "act", "t1");
    assertEquals("Marked done.", title(press("dn", "Mark done", null)));
    assertEquals("[\"t1\",\"done\"]", lastPress());

    deliver("ohq", "2", "title", "Report", "group", "dn", "channel", "work", "category", "OHQ_TASK", "act", "t2");
    // Host.offline stops the server for the step and then replaces it on the same port. The new
    // server starts with empty records.
    Host.offline(() -> assertEquals("No connection. Open OmniHQ to try again.",
        press("dn", "Mark done", null).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
  }

  @Test
  public void replyAddsTheLineAndKeepsListening() throws Exception {
    deliver("ohq", "2", "sender", "Ana", "body", "Lunch?", "group", "rp", "channel", "messages",
        "category", "OHQ_MESSAGE", "act", "r1");
    // The reply is appended as a line with no person after Ana's Lunch? line. Both buttons come
    // back so the user can reply again.
    Notification n = press("rp", "Reply", "On my way");
    assertEquals("[\"r1\",\"reply\",\"On my way\"]", lastPress());
    assertEquals(List.of("On my way"), Host.server().thread("r1"));
    List<MessagingStyle.Message> lines = MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
    assertEquals(2, lines.size());
    assertEquals("On my way", lines.get(1).getText().toString());
    assertNull(lines.get(1).getPerson());
    assertEquals(List.of("Reply", "Mark as read"), buttons(n));

    // The next act is the one that the server handed out.
    press("rp", "Reply", "Soon");
    assertEquals(List.of("On my way", "Soon"), Host.server().thread("r1"));

    // A blank reply is not sent; the thread is posted again unchanged.
    int sent = Host.server().presses().size();
    // A blank reply is expected to be dropped before reaching the server. The thread is still
    // reposted, so press sees a new notification holding Lunch?, On my way and Soon.
    n = press("rp", "Reply", "   ");
    assertEquals(sent, Host.server().presses().size());
    assertEquals(3, MessagingStyle.extractMessagingStyleFromNotification(n).getMessages().size());

    Host.offline(() -> {
      // The failure shows in the sub text, the thread keeps its three lines, and the buttons are
      // removed.
      Notification failed = press("rp", "Reply", "Lost");
      assertEquals("Not sent: No connection. Open OmniHQ to try again.",
          failed.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
      assertEquals(3, MessagingStyle.extractMessagingStyleFromNotification(failed).getMessages().size());
      assertEquals(List.of(), buttons(failed));
    });
  }

  @Test
  public void markAsReadCancelsAndTellsTheServer() throws Exception {
    deliver("ohq", "2", "sender", "Ana", "body", "Hi", "group", "rd", "category", "OHQ_MESSAGE", "act", "r9");
    // Sent with no fill-in intent, since Mark as read takes no input.
    button("rd", "Mark as read").send();
    AppServer server = Host.server();
    Host.await(() -> server.presses().contains("[\"r9\",\"read\"]"));
    // Read cancels the notification, so shown returns null for the group.
    assertNull(shown("rd"));

    // Intents that lack the data or the action are ignored.
    int sent = Host.server().presses().size();
    // One intent carries only the action and the other only an empty data bundle; neither may
    // reach the server.
    new OmniActionReceiver().onReceive(Host.app(), new Intent().putExtra("ohq.action", "read"));
    new OmniActionReceiver().onReceive(Host.app(), new Intent().putExtra("ohq.data", new Bundle()));
    assertEquals(sent, Host.server().presses().size());
  }

  private static Intent started(PendingIntent pi) throws Exception {
    pi.send();
    // The next activity the application was asked to start, as recorded by Robolectric.
    return shadowOf(Host.app()).getNextStartedActivity();
  }

  private static void assertOpens(Intent started, String link, String kind, String group) {
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(link, started.getStringExtra("link"));
    assertEquals(kind, started.getStringExtra("kind"));
    assertEquals(group, started.getStringExtra("group"));
    // Launching MainActivity with the intent shows what the bridge is expected to open: the origin
    // set by Host.server plus the link, for example origin + /leave/4.
    MainActivity a = Robolectric.buildActivity(MainActivity.class, started).setup().get();
    assertEquals(System.getProperty("omnihq.origin") + link, a.getBridge().getIntentUri().toString());
  }

  @Test
  public void tapDeclineAndShortcutOpenTheLink() throws Exception {
    deliver("ohq", "2", "title", "Leave", "group", "op", "link", "/leave/4", "kind", "leave",
        "category", "OHQ_APPROVAL", "act", "x1");
    assertOpens(started(shown("op").contentIntent), "/leave/4", "leave", "op");
    // Decline opens the app at the link instead of acting at the server.
    assertOpens(started(button("op", "Decline")), "/leave/4", "leave", "op");

    deliver("ohq", "2", "sender", "Ana", "body", "Hi", "group", "cv", "link", "/chat/3", "kind", "chat");
    // A message with a sender publishes a dynamic shortcut whose id is the group.
    Intent shortcut = Host.app().getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
        .filter(s -> s.getId().equals("cv")).findFirst().get().getIntent();
    assertOpens(shortcut, "/chat/3", "chat", "cv");
  }
}
