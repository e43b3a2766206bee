/*
 * After each edit, refits a label's text size when the edited text carries exactly one EditText
 * span. It keeps the span's measured height and passes 0 as the width.
 */
package cn.fensadex.landlord;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class EditSpanWatcher implements TextWatcher {

    final CameraAddClickListener owner;

    EditSpanWatcher(CameraAddClickListener owner) {
        this.owner = owner;
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		EditText[] spans = s.getSpans(0, s.length(), EditText.class);
		// With zero or several matching spans, the text size is left unchanged.
		if (spans.length == 1) {
			owner.activity.resizeText(spans[0], 0, spans[0].getMeasuredHeight());
		}
	}
}
