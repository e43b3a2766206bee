/*
 * Dialog confirm handler that sends the TimePicker's hour and minute as one string to the host
 * app's returnResult, along with the stored request code.
 */
package cn.fensadex.database;

import android.content.DialogInterface;
import android.widget.TimePicker;

class TimePickerConfirmListener implements DialogInterface.OnClickListener {
    final AppBridge host;
    final ElementHost context;
    final int requestCode;
    final TimePicker timePicker;

    TimePickerConfirmListener(AppBridge host, ElementHost context, int requestCode, TimePicker timePicker) {
        this.host = host;
        this.context = context;
        this.requestCode = requestCode;
        this.timePicker = timePicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Neither part is padded, so hour 9 and minute 5 give "9:5".
        host.app.returnResult(context, "app", requestCode, timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
    }
}
