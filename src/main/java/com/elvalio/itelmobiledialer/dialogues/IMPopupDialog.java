package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.ims.MessageActivity;

/**
 * A dialog-styled screen that shows an incoming chat message (extras "number", "message", "time"
 * and, for a group message, "groupid") when the "im_popup" setting is on. Reply opens the chat or
 * the group chat; Close dismisses it.
 */
public class IMPopupDialog extends Activity {
   private String number;
   private String groupId;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.dialog_im_popup);
      show(getIntent());
      findViewById(R.id.bPopupClose).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });
      findViewById(R.id.bPopupReply).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = MessageActivity.chatIntent(IMPopupDialog.this, number, groupId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
         }
      });
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      setIntent(intent);
      show(intent);
   }

   private void show(Intent intent) {
      number = intent.getStringExtra("number");
      groupId = intent.getStringExtra("groupid");
      ((TextView) findViewById(R.id.tvPopupSender)).setText(MessageActivity.senderName(this, number, groupId));
      ((TextView) findViewById(R.id.tvPopupTime)).setText(intent.getStringExtra("time"));
      ((TextView) findViewById(R.id.tvPopupMessage)).setText(intent.getStringExtra("message"));
   }
}
