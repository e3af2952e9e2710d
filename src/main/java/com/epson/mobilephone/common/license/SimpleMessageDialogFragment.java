package com.epson.mobilephone.common.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * This class will display a simple message dialog.
 * シンプルなメッセージダイアログを表示します。
 */

public class SimpleMessageDialogFragment extends DialogFragment {

    /**
     * Call when the dialog button is pushed
     * ダイアログのボタンが押された時に呼び出されます。
     */
    interface DialogCallback {
        /**
         *
         * @param dialogId The identifier of the dialog which was specified in the factory method
         *                 ダイアログ生成時に指定した、ダイアログの識別子
         */
        void onButtonClicked(int dialogId);
    }

    private static final String PARAM_DIALOG_ID = "dialog_id";
    private static final String PARAM_MESSAGE_STRING = "message_string";

    private int mDialogId;
    private String mMessageString;
    private DialogCallback mDialogCallback;

    /**
     * Create instance of SimpleMessageDialog
     * アラートダイアログのインスタンスを作成する
     * @param message Message of dialog
     * @param dialogId dialog identifier
     * @return A new instance of SimpleMessageDialogFragment
     */
    public static SimpleMessageDialogFragment newInstance(String message, int dialogId) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_DIALOG_ID, dialogId);
        args.putString(PARAM_MESSAGE_STRING, message);
        fragment.setArguments(args);
        return fragment;
    }

    private void onOkClicked() {
        // Passes the id from newInstance so the host can tell which dialog was confirmed.
        mDialogCallback.onButtonClicked(mDialogId);
    }

    /**
     * The callback is called to ensure that it is implemented by the activity that is associated<br>
     * To get the button event from the dialog<br>
     * コールバックが実装されているかをチェックします。<br>
     * 実装されてない場合はエラーを発生させます。<br>
     * ダイアログからのボタンイベントを取得するためのコールバックを設定するメソッド<br>
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //コールバックが実装されているかをチェック
        try {
            // Fails fast if the host activity cannot receive button events.
            mDialogCallback = (DialogCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DialogCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Assumes the fragment came from newInstance; with no arguments this throws.
        mDialogId = args.getInt(PARAM_DIALOG_ID);
        mMessageString = args.getString(PARAM_MESSAGE_STRING);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(mMessageString)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOkClicked();
                    }
                })
                .create();
        // Not cancelable, so the dialog can only be closed with OK and the callback always runs.
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the dialog does not keep a reference to the detached activity.
        mDialogCallback = null;
    }
}
