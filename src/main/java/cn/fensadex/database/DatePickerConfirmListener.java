/*
 * Dialog confirm handler that reads the DatePicker's selection and passes it as a date string,
 * with the stored request code, to the host app's returnResult.
 */
package cn.fensadex.database;

import android.content.DialogInterface;
import android.widget.DatePicker;

class DatePickerConfirmListener implements DialogInterface.OnClickListener {
    final AppBridge host;
    final DatePicker datePicker;
    final ElementHost context;
    final int requestCode;

    DatePickerConfirmListener(AppBridge host, DatePicker datePicker, ElementHost context, int requestCode) {
        this.host = host;
        this.datePicker = datePicker;
        this.context = context;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // DatePicker counts months from 0, hence the +1; the year is padded to four digits, month
        // and day to two.
        String date = String.format("%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        host.app.returnResult(context, "app", requestCode, date);
    }
}
