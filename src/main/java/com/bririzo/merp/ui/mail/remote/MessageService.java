/*
 * Holds static helpers for mail messages. One turns a flat server record list into a message list,
 * folding expand records into the message before them. The other sends a call to the server to
 * star or unstar one message, shows a progress dialog while it runs, and sends a refresh broadcast
 * once it succeeds.
 */
package com.bririzo.merp.ui.mail.remote;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.mail.model.ExpandModel;
import com.bririzo.merp.ui.mail.model.OEMessage;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.BroadcastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MessageService {

  /**
   * Walks the records in order and treats each one of two ways. A normal record becomes a new
   * OEMessage. An expand record is attached to the most recently built message. For example, [A,
   * E1, B, E2] yields two messages: A carrying E1 and B carrying E2. A leading expand record has
   * no message to attach to, so it is logged and dropped.
   */
  public static List<OEMessage> convertThread(List<ErpRecord> records) {
    LinkedList<OEMessage> messages = new LinkedList<>();

    for (ErpRecord record: records) {
      if (ExpandModel.isExpandModel(record)) {
        OEMessage msg = messages.peekLast();
        if (msg == null) {
          Log.w("mERP", "Empty last message!");
          continue;
        }
        msg.setExpandModel(new ExpandModel(record));
      } else {
        messages.add(new OEMessage(record));
      }
    }

    return messages;
  }

  /**
   * Calls set_message_starred on mail.message with positional arguments: an array holding only
   * messageId, the wanted flag, then true. No keyword arguments are sent.
   */
  public static void setMessageFavorite(final Context context, ErpId messageId, boolean isFavorite) {
    ErpDataService srv = ErpService.getInstance().getDataService();
    String action = "set_message_starred";

    List<Object> args = new ArrayList<>();
    args.add(new Object[]{messageId});
    args.add(isFavorite);   // Set or remove favorite flag
    args.add(true);

    Map<String, Object> kwargs = new HashMap<>();

    final ProgressDialog dialog = DialogUtil.showProgress(R.string.label_please_wait, context);
    JsonResponseHandler<ErpGenericResponse<Boolean>> jsonResponseHandler = new JsonResponseHandler<ErpGenericResponse<Boolean>>() {
      @Override
      public void onSuccess(ErpGenericResponse<Boolean> data) {
        // A null result counts as not true, so no toast appears. The toast depends only on the
        // result and not on isFavorite.
        if (data.result != null && data.result) {
          Toast.makeText(context, R.string.toast_add_to_favorites_success, Toast.LENGTH_SHORT).show();
        }
        // The refresh broadcast goes out on every success, whatever the result value.
        BroadcastUtil.sendRefreshBroadcast(context);
      }

      @Override
      public void onFinish() {
        // The dialog is hidden here in onFinish, not in onSuccess, so the dialog shown above is
        // also dismissed when the call fails.
        DialogUtil.hideDialog(dialog);
      }
    };

    // The decorator wraps the UI handler and supplies its own parseResponse, so the raw JSON is
    // read straight into the generic Boolean response type.
    srv.callKW("mail.message", action, args, kwargs, new ResponseHandlerDecorator<ErpGenericResponse<Boolean>>(jsonResponseHandler) {
      @Override
      public ErpGenericResponse<Boolean> parseResponse(JsonReader jsonReader) {
        // A TypeToken keeps the Boolean type parameter that erasure would lose. Without it, Gson
        // could not build ErpGenericResponse<Boolean>.
        Type resultType = new TypeToken<ErpGenericResponse<Boolean>>() {}.getType();
        return (ErpGenericResponse<Boolean>)srv.getGson().fromJson(jsonReader, resultType);
      }
    }, true);
  }

}
