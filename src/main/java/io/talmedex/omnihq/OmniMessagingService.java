/*
 * Extends the Firebase messaging service from the Capacitor plugin so its own handling runs first,
 * then adds display and acknowledgement for flagged data messages.
 */
package io.talmedex.omnihq;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import io.capawesome.capacitorjs.plugins.firebase.messaging.MessagingService;

import java.util.Map;

// After the base service has handled a message, data messages marked ohq=2 are
// handed to OmniNotify to be shown.
public class OmniMessagingService extends MessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    Map<String, String> d = message.getData();
    // Messages with any other ohq value, or none, stop after the base handling.
    if (!"2".equals(d.get("ohq"))) return;
    try {
      OmniNotify.show(this, d);
    } catch (Exception e) {
      // A failed notification must not crash the service.
      Log.e("OmniNotify", "could not show a notification", e);
    }
    // Acknowledge the message when it carries an ack id.
    String ack = d.get("ack");
    // The ack is still sent when showing failed, because that exception is caught above.
    if (ack != null && !ack.isEmpty()) OmniNotify.ack(ack);
  }
}
