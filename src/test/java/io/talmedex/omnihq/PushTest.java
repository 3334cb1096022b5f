/*
 * Robolectric tests of incoming push messages. deliver packs string key-value pairs into an FCM
 * RECEIVE intent and hands it to a newly created OmniMessagingService. The tests then read back
 * what was posted under the message's group, the channels and dynamic shortcuts, and the fetched
 * files and acknowledgements that AppServer recorded. Messages marked ohq 2 are shown: with a
 * sender as a MessagingStyle conversation, without one as a titled box whose buttons depend on
 * category and act; an ohq 1 message is left to FirebaseMessagingPlugin. ButtonsTest reuses
 * deliver, shown and buttons.
 */
package io.talmedex.omnihq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat.MessagingStyle;

import io.capawesome.capacitorjs.plugins.firebase.messaging.FirebaseMessagingPlugin;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: a data message reaches OmniMessagingService, is shown by OmniNotify and acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

  @Before
  public void allowNotifications() throws Exception {
    Host.server();
    shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  /** Delivers a data message to the service the way the FCM client hands it on. */
  static void deliver(String... pairs) {
    Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
    // Pairs are read two at a time, key then value, so an odd count fails on the last key.
    for (int k = 0; k < pairs.length; k += 2) i.putExtra(pairs[k], pairs[k + 1]);
    // A new service is built and created for each message.
    Robolectric.buildService(OmniMessagingService.class).create().get().handleIntent(i);
  }

  static Notification shown(String group) {
    // Notifications are looked up with the group as tag and 1 as id, so each group has one slot
    // that a later message replaces.
    return shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(group, 1);
  }

  static List<String> buttons(Notification n) {
    List<String> out = new ArrayList<>();
    // A notification without actions yields an empty list, not null.
    if (n.actions != null) for (Notification.Action a : n.actions) out.add(a.title.toString());
    return out;
  }

  // The side of the avatar as posted: the photo's shorter side, or that of initials.
  private static int avatarSide(MessagingStyle.Message m) {
    // getBitmap is called by reflection on the platform Icon.
    Bitmap b = ReflectionHelpers.callInstanceMethod(m.getPerson().getIcon().toIcon(Host.app()), "getBitmap");
    return b.getWidth();
  }

  @Test
  public void messageWithASenderIsShownAsAConversationAndAcknowledged() throws Exception {
    // Writes a 300 by 200 image into the folder that the server serves under /f/.
    ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png",
        Host.files.resolve("ana.png").toFile());
    String avatar = System.getProperty("omnihq.origin") + "/f/ana.png";
    deliver("ohq", "2", "sender", "Ana Maria Lopez", "senderId", "u7", "avatar", avatar, "body", "Lunch?",
        "title", "Ana", "convo", "Team", "group", "c1", "channel", "messages", "link", "/chat/7",
        "category", "OHQ_MESSAGE", "act", "a1", "ack", "0123456789abcdef".repeat(4));
    // Uses the same group, c1, so the second message is expected to join the first one's thread
    // rather than replace it.
    deliver("ohq", "2", "sender", "Ana Maria Lopez", "senderId", "u7", "avatar", avatar, "body", "At one",
        "convo", "Team", "group", "c1", "channel", "messages", "category", "OHQ_MESSAGE", "act", "a2");

    Notification n = shown("c1");
    assertEquals("messages", n.getChannelId());
    assertEquals(List.of("Reply", "Mark as read"), buttons(n));
    assertEquals("ohq.reply", n.actions[0].getRemoteInputs()[0].getResultKey());
    MessagingStyle style = MessagingStyle.extractMessagingStyleFromNotification(n);
    assertEquals("Team", style.getConversationTitle());
    // A convo name makes it a group conversation with that name as its title.
    assertTrue(style.isGroupConversation());
    assertEquals(2, style.getMessages().size());
    assertEquals("Lunch?", style.getMessages().get(0).getText());
    assertEquals("Ana Maria Lopez", style.getMessages().get(1).getPerson().getName());
    // The 300 by 200 photo comes out 200 wide, its shorter side.
    assertEquals(200, avatarSide(style.getMessages().get(1)));
    assertTrue(Host.server().fetched().contains("ana.png"));

    ShortcutInfo sc = Host.app().getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
    assertEquals("c1", sc.getId());
    assertEquals("c1", n.getShortcutId());
    // The shortcut id is the group, and the notification points at that shortcut.
    assertTrue(sc.isLongLived());

    // The first message's ack, 64 hex digits, is expected among the server's push.ack records.
    assertTrue(Host.server().acks().contains("0123456789abcdef".repeat(4)));
  }

  @Test
  public void aForeignOrMissingAvatarGivesInitialsAndOneToOneThread() throws Exception {
    // An avatar on a host other than the server's origin.
    deliver("ohq", "2", "sender", "Bo", "avatar", "https://elsewhere.example/f/bo.png", "body", "x", "group", "c2");
    deliver("ohq", "2", "sender", "Bo", "avatar", System.getProperty("omnihq.origin") + "/f/none.png",
        "body", "y", "group", "c2");
    MessagingStyle style = MessagingStyle.extractMessagingStyleFromNotification(shown("c2"));
    assertNull(style.getConversationTitle());
    assertFalse(style.isGroupConversation());
    // Initials: the foreign photo is never asked for, and the missing one falls back too.
    assertFalse(Host.server().fetched().contains("bo.png"));
    // Initials are expected to give a side other than the photo's 200.
    assertNotEquals(200, avatarSide(style.getMessages().get(0)));
    assertNotEquals(200, avatarSide(style.getMessages().get(1)));
    // No category or act was given, so there are no buttons.
    assertEquals(List.of(), buttons(shown("c2")));
  }

  @Test
  public void aConversationWithoutAGroupIsAppendedTo() {
    deliver("ohq", "2", "sender", "Bo", "body", "one");
    deliver("ohq", "2", "sender", "Bo", "body", "two");
    // Without a group the tag is omnihq, so both messages go into one thread.
    assertEquals(2, MessagingStyle.extractMessagingStyleFromNotification(shown("omnihq")).getMessages().size());
    assertEquals("omnihq", shown("omnihq").getShortcutId());
  }

  @Test
  public void messageWithoutASenderIsABoxWithTheButtonsOfItsCategory() {
    deliver("ohq", "2", "title", "Leave request", "body", "Ana, 3 days", "group", "b1", "channel", "approvals",
        "category", "OHQ_APPROVAL", "act", "p1");
    deliver("ohq", "2", "title", "Report", "group", "b2", "channel", "work", "category", "OHQ_TASK", "act", "p2");
    // Approval category but no act, so there are no buttons; with no channel given, it lands on
    // updates.
    deliver("ohq", "2", "title", "News", "group", "b3", "category", "OHQ_APPROVAL");

    Notification n = shown("b1");
    assertEquals("Leave request", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Ana, 3 days", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("approvals", n.getChannelId());
    assertEquals(List.of("Approve", "Decline"), buttons(n));
    assertEquals(List.of("Mark done"), buttons(shown("b2")));
    assertEquals(List.of(), buttons(shown("b3")));
    assertEquals("updates", shown("b3").getChannelId());

    NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
    String[] ids = { "messages", "approvals", "work", "updates" };
    int[] importance = { NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH,
        NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_LOW };
    // Each channel is expected to exist with its importance: messages and approvals high, work
    // default, updates low.
    for (int i = 0; i < ids.length; i++) {
      NotificationChannel ch = nm.getNotificationChannel(ids[i]);
      assertEquals(importance[i], ch.getImportance());
    }
  }

  @Test
  public void otherMessagesBadAcksAndNoPermissionShowAndSendNothing() throws Exception {
    String ack = "fedcba9876543210".repeat(4);
    // An ohq 1 message is not shown; it goes to FirebaseMessagingPlugin, whose last message keeps
    // the data.
    deliver("ohq", "1", "title", "Plain", "group", "o1", "ack", ack);
    assertNull(shown("o1"));
    assertEquals("Plain", FirebaseMessagingPlugin.lastRemoteMessage.getData().get("title"));

    // An upper-case ack and one a digit short. Only the short one is then checked: the message is
    // still shown, but that ack is not acknowledged.
    deliver("ohq", "2", "title", "Upper", "group", "o2", "ack", ack.toUpperCase());
    deliver("ohq", "2", "title", "Short", "group", "o3", "ack", ack.substring(1));
    assertNotNull(shown("o3"));
    assertFalse(String.join(",", Host.server().acks()).contains(ack.substring(1)));

    // With notifications denied nothing is posted, yet the valid ack is still recorded.
    shadowOf(Host.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    deliver("ohq", "2", "title", "Hidden", "group", "o4", "ack", ack);
    assertNull(shown("o4"));
    assertTrue(Host.server().acks().contains(ack));
  }
}
