/*
 * Builds the app's AlertDialog variants (message, confirm/cancel, progress, storage choice, date
 * range, list and operation menu) and sends button, row and key events back as tags. The receiver
 * is usually the owning activity cast to DialogCallback, and sometimes a
 * PrinterStorageDialogController. The outer DialogFragment only hosts the nested DialogFactory,
 * whose methods each build and return a dialog without showing it, so the caller must call show().
 * The storage and operation dialogs store their result in the factory's dialog field, and their
 * row listeners read that field when tapped to dismiss it. Most variants also turn off closing by
 * a touch outside.
 */
package jp.calvanor.photolibrary.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PrintFunctionManager;
import jp.calvanor.photolibrary.controller.etc.PrinterStorageDialogController;
import jp.calvanor.photolibrary.model.calendar.CalendarDate;

/**
 * ダイアログの一括生成を行うFactoryクラス<br>
 * 各種ダイアログを簡単に生成する<br>
 */
public class PhotoDialogFragment extends DialogFragment {

	/**
	 * ダイアログの生成を行うファクトリークラス<br>
	 */
	public static class DialogFactory {
		/**
		 * Set only by createStorageDialog and createOperationDialog, just before they return.
		 * Their row listeners dismiss whatever dialog this field holds at the moment a row is
		 * tapped, so they rely on it being assigned after they are attached and before any click.
		 */
		private Dialog dialog;

		/**
		 * The activity argument is not kept; each create method takes the activity again and uses
		 * it for theming, strings and callbacks.
		 */
		public DialogFactory(Activity activity) {

		}

		/**
		 * Shows a custom view with an OK button that reports onConfirm(tag) to the activity, which
		 * must implement DialogCallback or the cast throws ClassCastException. The builder is not
		 * cancelable, so Back does not close it by default.
		 */
		public Dialog createCustomDialog(final Activity activity, String title, View view, final String tag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setView(view);
			builder.setCancelable(false);

			builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					((DialogCallback) activity).onConfirm(tag);
				}
			});

			builder.setOnKeyListener(new Dialog.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Key-down events pass through untouched; all handling below happens on the
					// matching key-up.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return false;
					}
					// Back is swallowed on key-up, so it neither closes the dialog nor confirms.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					// Any other key-up closes the dialog and is treated like OK, reporting
					// onConfirm(tag).
					dialog.dismiss();
					((DialogCallback) activity).onConfirm(tag);
					return false;
				}
			});

			return builder.create();

		}

		/**
		 * 肯定ボタンと否定ボタンを持つダイアログ<br>
		 * デフォルトはタッチキャンセル不可<br>
		 * 
		 * @param activity
		 *            親Activity。controllerがnullの場合、DialogCallbackを実装していなければならない
		 * @param title
		 *            タイトル
		 * @param message
		 *            メッセージ
		 * @param positive
		 *            肯定ボタンに表示するテキスト
		 * @param negative
		 *            否定ボタンに表示するテキスト
		 * @param tag
		 *            このダイアログを識別するタグ
		 * @param controller
		 *            コールバック先。nullの場合、親Activityのコールバックを呼び出す
		 * @return 生成したダイアログ
		 */
		public Dialog createCallbackDialog(final Activity activity, String title, String message, String positive, String negative, final String tag, final PrinterStorageDialogController controller) {
			// The DialogTheme wrapper styles the dialog. A button is added only when its text is
			// non-null, so passing null for both leaves a dialog with only the message.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));
			if (title != null) {
				builder.setTitle(title);
			}
			builder.setMessage(message);

			if (positive != null) {
				builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A given controller takes precedence over the activity; with a null
						// controller the activity must implement DialogCallback.
						if (controller == null) {
							((DialogCallback) activity).onConfirm(tag);
						} else {
							controller.onConfirm(tag);
						}
					}
				});
			}

			if (negative != null) {
				builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (controller == null) {
							((DialogCallback) activity).onCancel(tag);
						} else {
							controller.onCancel(tag);
						}

					}
				});
			}

			builder.setOnKeyListener(new Dialog.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Only a Back key-down acts here; other keys and the Back key-up fall through
					// to default handling.
					if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
						return false;
					}
					// Back dismisses the dialog itself and reports a cancel with the same tag the
					// negative button uses, so both paths reach the same onCancel.
					dialog.dismiss();
					if (controller == null) {
						((DialogCallback) activity).onCancel(tag);
					} else {
						controller.onCancel(tag);
					}
					return false;
				}
			});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		/**
		 * ボタンが1つのみのダイアログ<br>
		 * デフォルトはタッチキャンセル不可<br>
		 * 
		 * @param activity
		 *            親のActivity
		 * @param title
		 *            タイトル
		 * @param message
		 *            メッセージ
		 * @param positive
		 *            ボタンテキスト
		 * @param tag
		 *            ダイアログの識別子
		 * @param callback
		 *            コールバック呼び出し。nullの場合、親Activityのコールバックを呼び出す
		 * @return 生成したダイアログ
		 */
		public Dialog createMessageDialog(final Activity activity, String title, String message, String positive, final String tag, final DialogCallback callback) {
			// Unlike createCallbackDialog, the title is set even when null, and the dialog always
			// has exactly one button.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));
			builder.setTitle(title);
			builder.setMessage(message);

			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DialogCallback target;
					String confirmTag;
					// With no callback, the activity receives tag, or DIALOG_OK when tag is null;
					// with a callback, the tag is passed as given, null included. For example,
					// showMessage passes a null tag and a null callback, so the activity gets
					// onConfirm("DIALOG_OK").
					if (callback == null) {
						if (tag == null) {
							confirmTag = "DIALOG_OK";
							target = (DialogCallback) activity;
						} else {
							confirmTag = tag;
							target = (DialogCallback) activity;
						}
					} else {
						target = callback;
						confirmTag = tag;
					}
					target.onConfirm(confirmTag);
				}
			});

			builder.setOnKeyListener(new Dialog.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Every key-down is ignored; any key-up then closes the dialog and confirms
					// exactly like the OK button, with the same tag selection.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return false;
					}
					dialog.dismiss();

					DialogCallback target;
					String confirmTag;
					if (callback == null) {
						if (tag == null) {
							confirmTag = "DIALOG_OK";
							target = (DialogCallback) activity;
						} else {
							confirmTag = tag;
							target = (DialogCallback) activity;
						}
					} else {
						target = callback;
						confirmTag = tag;
					}
					target.onConfirm(confirmTag);
					return false;
				}
			});
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		/**
		 * 進捗ダイアログ<br>
		 * 
		 * @param activity
		 *            親のActivity。
		 * @param title
		 *            進捗ダイアログに表示するテキスト
		 * @param tag
		 *            進捗ダイアログのタグ
		 * @param cancelable
		 *            キャンセル可能かどうか
		 * @return 生成したダイアログ
		 */
		public Dialog createProgressDialog(final Activity activity, String title, final String tag, final boolean cancelable) {

			// Inflates the progress layout; the text view keeps its layout-defined state unless a
			// title is given, in which case it is filled and made visible.
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_progress, null);

			if (title != null) {
				TextView text = (TextView) view.findViewById(R.id.TextView01);
				text.setText(title);
				view.findViewById(R.id.TextView01).setVisibility(View.VISIBLE);
			}

			// DialogProgress theme with no buttons: touching outside or pressing Back does not
			// close it, so the caller has to dismiss it.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogProgress));
			builder.setView(view);

			builder.setOnKeyListener(new Dialog.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back is always consumed, so it never closes this dialog by itself. When
					// cancelable is true, the activity gets onCancel(tag) once per press, on
					// key-up, and must close the dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (cancelable && event.getAction() == KeyEvent.ACTION_UP) {
							((DialogCallback) activity).onCancel(tag);
						}
						return true;
					}

					// Search key events are consumed as well, on both down and up.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}

					return false;
				}
			});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		/**
		 * USB記憶域とSDカード記憶域のダイアログ
		 */
		public Dialog createStorageDialog(final Activity activity, final String tag, final PrinterStorageDialogController controller) {
			// Every callback goes to controller, which must not be null here.
			LayoutInflater inflater = activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_storage_item, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));
			builder.setView(view);

			// The button is labelled with the cancel string but reports onConfirm(tag), the same
			// event the Back and Search keys send below.
			builder.setPositiveButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					controller.onConfirm(tag);
				}
			});

			RelativeLayout usbStorageRelativeLayout = (RelativeLayout) view.findViewById(R.id.usbStorageRelativeLayout);
			RelativeLayout sdStorageRelativeLayout = (RelativeLayout) view.findViewById(R.id.sdStorageRelativeLayout);

			usbStorageRelativeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Row taps report fixed action tags instead of tag, then dismiss through the
					// factory field, which this method assigns just before returning.
					controller.onAction("TAG_SELECT_USB");
					dialog.dismiss();
				}
			});

			sdStorageRelativeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					controller.onAction("TAG_SELECT_MEMORY_CARD");
					dialog.dismiss();
				}
			});

			builder.setOnKeyListener(new Dialog.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Key-down passes through and every key-up is consumed, so no key closes the
					// dialog by default. Only a Back or Search key-up reports onConfirm(tag), and
					// this listener does not dismiss the dialog.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return false;
					}

					if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
						controller.onConfirm(tag);
					}
					return true;
				}
			});

			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		/**
		 * 日付選択ダイアログを表示する
		 */
		public Dialog createDateRangeDialog(final Activity activity, String title, final CalendarDate startDate, final CalendarDate endDate, final String tag) {
			// startDate and endDate must be non-null; they fill both the text labels and the
			// pickers' starting values.
			View view = View.inflate(activity, R.layout.dialog_select_date2, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setView(view);
			builder.setCancelable(false);

			final TextView startDateTextView = (TextView) view.findViewById(R.id.startDateTextView);
			final TextView endDateTextView = (TextView) view.findViewById(R.id.endDateTextView);
			final TextView setDateTextView = (TextView) view.findViewById(R.id.setDateTextView);
			// Labels start in slash form; the picker listeners below rewrite them in the same
			// form, adding one to the month.
			startDateTextView.setText(startDate.format("yyyy/MM/dd"));
			endDateTextView.setText(endDate.format("yyyy/MM/dd"));
			// 開始・終了日時のデフォルト値年/月/日をそれぞれ、
			//CalendarDateのgetYear()、getMonthIndex()、getDay()から取得。

			final DatePicker startDatePicker = (DatePicker) view.findViewById(R.id.start_datePicker);
			final DatePicker endDatePicker = (DatePicker) view.findViewById(R.id.end_datePicker);
			// getMonthIndex is passed where DatePicker expects a zero-based month, which matches
			// the +1 applied whenever the month is displayed.
			startDatePicker.init(startDate.getYear(), startDate.getMonthIndex(), startDate.getDay(), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Each change updates the label and reports a label:year\month\day string
					// through onAction, using backslashes instead of slashes; month 0 from the
					// picker appears as 01.
					startDateTextView.setText(String.format("%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth));
					((DialogCallback) activity).onAction(String.format("%s:%04d\\%02d\\%02d", activity.getString(R.string.set_start_date), year, monthOfYear + 1, dayOfMonth));
				}
			});
			endDatePicker.init(endDate.getYear(), endDate.getMonthIndex(), endDate.getDay(), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Same as the start picker, but labelled with set_end_date.
					endDateTextView.setText(String.format("%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth));
					((DialogCallback) activity).onAction(String.format("%s:%04d\\%02d\\%02d", activity.getString(R.string.set_end_date), year, monthOfYear + 1, dayOfMonth));
				}
			});

			// Tapping a date label shows its picker and hides the other with INVISIBLE, which
			// keeps its space, and swaps the highlight colours between the two labels.
			View.OnClickListener startClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setDateTextView.setText(R.string.set_start_date);
					startDatePicker.setVisibility(View.VISIBLE);
					endDatePicker.setVisibility(View.INVISIBLE);
					startDateTextView.setTextColor(activity.getResources().getColor(R.color.text_link_color));
					endDateTextView.setTextColor(activity.getResources().getColor(R.color.text_light_blue));
				}
			};
			startDateTextView.setOnClickListener(startClickListener);
			endDateTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setDateTextView.setText(R.string.set_end_date);
					startDatePicker.setVisibility(View.INVISIBLE);
					endDatePicker.setVisibility(View.VISIBLE);
					endDateTextView.setTextColor(activity.getResources().getColor(R.color.text_link_color));
					startDateTextView.setTextColor(activity.getResources().getColor(R.color.text_light_blue));
				}
			});

			// The mode is chosen by comparing the checked button's text with the
			// select_period_file string, not by its id.
			RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
			final LinearLayout periodLinearLayout = (LinearLayout) view.findViewById(R.id.period_linear_layout);
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton radioButton = (RadioButton) view.findViewById(checkedId);
					// Period mode re-sends both current dates, converting the label text from
					// slashes to backslashes so it matches the picker format. Any other choice
					// sends the bare labels with no colon part and hides the period controls.
					if (radioButton.getText().equals(activity.getString(R.string.select_period_file))) {
						((DialogCallback) activity).onAction(String.format("%s:%s", activity.getString(R.string.set_start_date), startDateTextView.getText().toString().replace("/", "\\")));
						((DialogCallback) activity).onAction(String.format("%s:%s", activity.getString(R.string.set_end_date), endDateTextView.getText().toString().replace("/", "\\")));
						periodLinearLayout.setVisibility(View.VISIBLE);
					} else {
						((DialogCallback) activity).onAction(String.format("%s", activity.getString(R.string.set_start_date)));
						((DialogCallback) activity).onAction(String.format("%s", activity.getString(R.string.set_end_date)));
						periodLinearLayout.setVisibility(View.GONE);
					}
				}
			});

			// OK and Cancel report only tag, so the activity receives the chosen dates solely
			// through the earlier onAction calls.
			builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((DialogCallback) activity).onConfirm(tag);
				}
			});

			builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((DialogCallback) activity).onCancel(tag);
				}
			});
			return builder.create();
		}

		/**
		 * リスト項目のダイアログ。
		 * 
		 * @param activity
		 * @param title
		 * @param items
		 * @param listener
		 * @return
		 */
		public Dialog createListDialog(final Activity activity, String title, String[] items, DialogInterface.OnClickListener listener) {
			// Item taps go straight to the given listener, which receives the item index as which;
			// Cancel just dismisses the dialog without any callback.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));
			builder.setTitle(title);
			builder.setItems(items, listener);

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);

			ListView listView = dialog.getListView();
			// Dividers become a 1-pixel line in list_line_color. The styling targets the created
			// dialog's ListView, so it has to come after create().
			int listLineColor = ContextCompat.getColor(activity, R.color.list_line_color);
			Drawable dr = new ColorDrawable(listLineColor);
			listView.setDivider(dr);
			listView.setDividerHeight(1);
			return dialog;
		}

        /**
         * activityName and the flags decide which rows appear. Change-date shows only for
         * DailyThumbnailActivity and delete-from-album only for ThumbnailActivity, while
         * isFavorite and isClearFavorite control the two favorite rows. Add-album, copy and trash
         * rows are always shown, and app sharing appears only when PrintFunctionManager reports a
         * function version.
         */
        public Dialog createOperationDialog(final Activity activity, boolean isFavorite, boolean isClearFavorite, String activityName) {

            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_operation, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme));
            builder.setView(view);

            // The cancel-labelled button reports onConfirm with the fixed TYPE_OPERATION tag.
            builder.setPositiveButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((DialogCallback)activity).onConfirm("TYPE_OPERATION");
                }
            });

            RelativeLayout changeDateLayout = (RelativeLayout)view.findViewById(R.id.changeDateLayout);
            RelativeLayout saveFavoriteLayout = (RelativeLayout)view.findViewById(R.id.saveFavoriteLayout);
            RelativeLayout deselectFavoriteLayout = (RelativeLayout)view.findViewById(R.id.deselectFavoriteLayout);
            RelativeLayout addAlbumLayout = (RelativeLayout)view.findViewById(R.id.addAlbumLayout);
            RelativeLayout deleteFromAlbumLayout = (RelativeLayout)view.findViewById(R.id.deleteFromAlbumLayout);
            RelativeLayout copySmartPhoneLayout = (RelativeLayout)view.findViewById(R.id.copySmartPhoneLayout);
            RelativeLayout moveTrashLayout = (RelativeLayout)view.findViewById(R.id.moveTrashLayout);
            RelativeLayout appSharingLayout = (RelativeLayout)view.findViewById(R.id.appSharingLayout);

            // A null activityName hides both activity-specific rows.
            if( null == activityName || !activityName.equals("DailyThumbnailActivity") ){
                changeDateLayout.setVisibility(ViewGroup.GONE);
            }

            if( !isFavorite ) {
                saveFavoriteLayout.setVisibility(ViewGroup.GONE);
            }

            if( !isClearFavorite ) {
                deselectFavoriteLayout.setVisibility(ViewGroup.GONE);
            }

            if( null == activityName || !activityName.equals("ThumbnailActivity") ) {
                deleteFromAlbumLayout.setVisibility(ViewGroup.GONE);
            }

            // 印刷機能Verが有効じゃないならApp共有メニューは表示しない
            PrintFunctionManager printFunctionManager = PrintFunctionManager.getInstance(activity);
            if (printFunctionManager.hasFunctionVersion() == false) {
                appSharingLayout.setVisibility(ViewGroup.GONE);
            }

            // Each row reports its own fixed action tag to the activity, then dismisses through
            // the factory field assigned at the end of this method. Hidden rows keep their
            // listeners, but a GONE view receives no taps.
            changeDateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DialogCallback) activity).onAction("TAG_MENU_CHANGE_DATE");
                    dialog.dismiss();
                }
            });

            saveFavoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DialogCallback) activity).onAction("TAG_MENU_SAVE_FAVORITE");
                    dialog.dismiss();
                }
            });

            deselectFavoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DialogCallback) activity).onAction("TAG_MENU_DESELECT_FAVORITE");
                    dialog.dismiss();
                }
            });

            addAlbumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DialogCallback) activity).onAction("TAG_MENU_ADD_ALBUM");
                    dialog.dismiss();
                }
            });

            deleteFromAlbumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DialogCallback) activity).onAction("TAG_MENU_DELETE_FROM_ALBUM");
                    dialog.dismiss();
                }
            });

            copySmartPhoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DialogCallback) activity).onAction("TAG_MENU_COPY_SMARTPHONE");
                    dialog.dismiss();
                }
            });

            moveTrashLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DialogCallback) activity).onAction("TAG_MENU_MOVE_TRASH");
                    dialog.dismiss();
                }
            });

            appSharingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DialogCallback) activity).onAction("TAG_MENU_APP_SHARING");
                    dialog.dismiss();
                }
            });

            // Assigning the field here, after all listeners are attached, is what lets the row
            // taps dismiss this dialog.
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
