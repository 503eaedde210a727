/*
 * Builds a dialog offering to resend undelivered chat messages as SMS. A checkbox saves the answer
 * as a lasting resend preference before either button's action runs. The negative button stores
 * NEVER_RESEND when checked and calls onCancel. The positive button stores ALWAYS_RESEND when
 * checked, then calls onResend only if DefaultSmsApp reports the app as the default SMS app;
 * otherwise it opens the default-SMS request dialog instead.
 */
package st.jibe.sca.util.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;

import st.jibe.sca.R;
import st.jibe.sca.app.UserPreferences;

public final class UndeliveredMessagesDialog {
  
  public static Dialog createUndeliveredDialog(final Context context, final ResendCallback callback) {
    ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
    String title = context.getString(R.string.undelivered_messages_dialog_title);

    final View view = View.inflate(contextWrapper, R.layout.resend_undelivered_messages_dialog, null);
    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.undelivered_messages_dialog_checkbox);

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextWrapper);

    dialogBuilder.setTitle(title);
    dialogBuilder.setView(view);
    dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        // The checkbox is read at click time, so its state when the button is pressed is what gets
        // saved; a null callback is allowed and simply skipped.
        if (checkBox.isChecked()) {
          UserPreferences.setChatMessageResendPreference(UserPreferences.ChatMessageResendPreference.NEVER_RESEND);
        }
        if (callback != null) {
          callback.onCancel();
        }
      }
    });
    dialogBuilder.setPositiveButton(R.string.chat_menu_send_as_sms, new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        if (checkBox.isChecked()) {
          UserPreferences.setChatMessageResendPreference(UserPreferences.ChatMessageResendPreference.ALWAYS_RESEND);
        }
        // Uses the cached default-SMS flag without refreshing it; when that flag is false, neither
        // onResend nor onCancel is called.
        if(!DefaultSmsApp.isDefaultSms()) {
          DefaultSmsApp.showDefaultSmsDialog(context);
        } else {
          if (callback != null) {
            callback.onResend();
          }
        }
      }
    });

    return dialogBuilder.create();
  }

  public static void showUndeliveredDialog(final Context context, final ResendCallback callback) {
    createUndeliveredDialog(context, callback).show();
  }

  /**
   * Receives the user's choice. Cancelling the dialog with the back key calls neither method,
   * since no cancel listener is set.
   */
  public interface ResendCallback {
    void onResend();

    void onCancel();
  }
}
