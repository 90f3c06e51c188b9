/*
 * Wires up an activity's info panel. It sets the message text, makes the info button toggle the
 * message view, and makes the dismiss button reuse that toggle. The activity's layout must already
 * contain all four ids, because each lookup result is used without a null check.
 */
package com.sylaro.socialpyre.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sylaro.socialpyre.R;

/**
 * Helper class for displaying information for each tab.
 *
 */
public class InfoHelper {
    public InfoHelper(final Activity activity, final String message){
        final TextView messageText = (TextView)activity.findViewById(R.id.info_message_text);
        messageText.setText(message);

        final ImageButton infoButton = (ImageButton)activity.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                View message = activity.findViewById(R.id.info_message);
                // Any state other than VISIBLE, including INVISIBLE, counts as hidden and is made
                // visible.
                if(message.getVisibility() == View.VISIBLE){
                    message.setVisibility(View.GONE);
                }
                else{
                    message.setVisibility(View.VISIBLE);
                }
            }
        });

        final ImageButton dismissButton = (ImageButton)activity.findViewById(R.id.dismiss_info_message);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the info button's listener so both buttons share one toggle;
                // pressed while the message shows, it hides it.
                infoButton.callOnClick();
            }
        });
    }
}
