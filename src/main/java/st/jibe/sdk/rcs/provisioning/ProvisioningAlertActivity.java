/*
 * Builds one AlertDialog from a ServerMessage passed in the starting intent, and finishes the
 * activity however the dialog ends. The OK button applies the pending configuration through the
 * running RcsEngine's provisioning manager. Every other exit only closes the screen.
 */
package st.jibe.sdk.rcs.provisioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brasavik.rcs.core.RcsConfiguration.ServerMessage;

import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.service.ServiceEngines;

/**
 * Shows the provisioning server's message about a configuration update. Accepting it puts the
 * new configuration in force; declining, or a message without an accept button, leaves it
 * pending.
 */
public class ProvisioningAlertActivity extends Activity {

    public static final String EXTRA_SERVER_MESSAGE = "st.jibe.sdk.rcs.provisioning.extra.serverMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServerMessage message = (ServerMessage) getIntent().getSerializableExtra(EXTRA_SERVER_MESSAGE);
        // Without the extra there is nothing to show, so the activity ends at once.
        if (message == null) {
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(message.getTitle())
                .setMessage(message.getMessage())
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        // A mandatory message cannot be dismissed with Back or a touch outside the dialog. It also
        // gets no cancel button below, so OK is its only exit.
        if (message.isMandatory()) {
            builder.setCancelable(false);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                accept();
                finish();
            }
        });
        // Cancel appears only for messages that are neither mandatory nor notify. A notify message
        // that is not mandatory can still be dismissed with Back.
        if (!message.isMandatory() && !message.isNotify()) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        builder.show();
    }

    private static void accept() {
        // With no running engine, accepting does nothing, and the activity still finishes.
        ServiceEngines engines = ServiceEngines.getInstance();
        RcsEngine engine = engines == null ? null : engines.getRcsEngine();
        if (engine != null) {
            engine.getProvisioningManager().acceptConfig();
        }
    }
}
