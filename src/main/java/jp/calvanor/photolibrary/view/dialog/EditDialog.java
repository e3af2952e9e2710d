/*
 * Builds a date-editing dialog in a set order. Title and button are set first, then prepare()
 * makes the DatePicker, which setDateModel and create both use. Saving reads the picker and hands
 * the listener a Bundle holding the chosen day.
 */
package jp.calvanor.photolibrary.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import java.util.Calendar;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.model.album.DatePhotoSection;

/**
 * 日付編集ダイアログ<br>
 * 保存ボタンで、選択した日付を"date"(Date)に入れたBundleをリスナーに返す
 */
public class EditDialog {

	public interface OnEditCompletedListener {
		void onEditCompleted(Bundle bundle);
	}

	public static class EditDialogBuilder {
		private final Activity activity;
		private String title;
		private String positive;
		private OnEditCompletedListener listener;
		private DatePicker datePicker;

		public EditDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		/**
		 * @param type 編集する値の種類。1(日付)のみ
		 */
		public EditDialogBuilder setType(int type) {
			// Returns the builder without recording type.
			return this;
		}

		public EditDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public EditDialogBuilder setPositiveButton(String positive, OnEditCompletedListener listener) {
			this.positive = positive;
			this.listener = listener;
			return this;
		}

		/**
		 * Makes the date picker, set to today until setDateModel gives the day being shown.
		 */
		public void prepare() {
			// The picker uses the same DialogTheme wrapper as the dialog in create.
			datePicker = new DatePicker(new ContextThemeWrapper(activity, R.style.DialogTheme));
		}

		/**
		 * @param model 表示中の日。日付不明の写真ではnull
		 */
		public void setDateModel(DatePhotoSection model) {
			// For an undated photo the picker stays on today.
			if (model != null) {
				// The section's month is 1-based, the picker's 0-based.
				datePicker.updateDate(model.getYear(), model.getMonth() - 1, model.getDay());
			}
		}

		public Dialog create() {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));
			builder.setTitle(title);
			builder.setView(datePicker);
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Calendar calendar = Calendar.getInstance();
					// clear() empties the time fields, so the Date is midnight of the picked day
					// in the default time zone. The picker's month is 0-based like Calendar's, so
					// a picker month of 2 is set unchanged as March.
					calendar.clear();
					calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					Bundle bundle = new Bundle();
					bundle.putSerializable("date", calendar.getTime());
					// listener is the one given to setPositiveButton, which has to be called
					// before create.
					listener.onEditCompleted(bundle);
				}
			});
			// Cancel has no listener and only closes the dialog.
			builder.setNegativeButton(R.string.cancel, null);
			return builder.create();
		}
	}
}
