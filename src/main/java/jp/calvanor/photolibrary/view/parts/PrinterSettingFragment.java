/*
 * Shows the current print settings as summary rows, a copies stepper, a refresh button and a print
 * button, and reports taps to the host activity through OnInteractionListener. onAttach takes the
 * listener from the host. onCreateView reads PrintSettings from the arguments, finds every view
 * and ends with refreshSummaries, which needs all those view fields set. The copy buttons change
 * the count one step per tap, or repeatedly from a background Timer while held. updateCopyButtons
 * then shows the count and disables a button at its limit, which also stops the repeat.
 */
package jp.calvanor.photolibrary.view.parts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.PrintFunctionManager;
import jp.calvanor.photolibrary.controller.printapi.PrintConstants;
import jp.calvanor.photolibrary.model.print.PrintSettings;
import jp.calvanor.photolibrary.model.print.SettingItem;

public class PrinterSettingFragment extends Fragment {

	public interface OnInteractionListener {
		void onSettingClicked(int menuId, SettingItem item);
		void onRefresh(boolean keepLayout);
		void onPrint();
	}

	/**
	 * Drives press-and-hold on both copy buttons; only one timer runs at a time.
	 */
	private AutoRepeater repeater = new AutoRepeater();
	private ImageButton increaseButton;
	private ImageButton decreaseButton;
	private TextView copiesText;
	private PrintFunctionManager printerController;
	private OnInteractionListener listener;
	private View printQualityView;
	private View imageEnhanceView;
	private View printLayoutView;
	private View paperTypeView;
	private View paperSizeView;
	private View trayView;
	private PrintSettings settings;
	private Button printButton;

	public PrinterSettingFragment() {
	}

	public static PrinterSettingFragment newInstance(PrintSettings settings) {
		PrinterSettingFragment fragment = new PrinterSettingFragment();
		Bundle args = new Bundle();
		args.putSerializable(PrintSettings.TAG, settings);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Each setting row holds a title and a description text view, and the description gets the
	 * summary.
	 */
	private void bindSettingRow(View view, int titleId, String summary) {
		((TextView) view.findViewById(R.id.title)).setText(getString(titleId));
		((TextView) view.findViewById(R.id.description)).setText(summary);
	}

	private void bindCopyButton(View parentView, int buttonId, final boolean increase) {

		ImageButton button = (ImageButton) parentView.findViewById(buttonId);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A single tap changes the count by one step and redraws the stepper.
				settings.changeCopies(increase);
				updateCopyButtons();
			}
		});

		button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				repeater.start(increase);
				// Returning false leaves the long press unconsumed, so the framework may still
				// deliver a click on release, adding one more step after the repeat.
				return false;
			}
		});

		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Releasing or cancelling the touch ends the repeat. Returning false lets the
				// button's own click and long-click handling still run.
				if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						&& repeater.isRunning()) {
					repeater.stop();
				}
				return false;
			}
		});

		// Kept so that updateCopyButtons can enable and disable the buttons.
		if (increase) {
			increaseButton = button;
		} else {
			decreaseButton = button;
		}
	}

	private class AutoRepeater {

		private Timer timer;

		private void start(final boolean increase) {
			// A second start replaces the running timer rather than adding another.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			// A delay of 0 and a period of 30 give a first step at once and then one about every
			// 30 ms, so a 300 ms hold adds roughly 11 steps unless a limit stops it first.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// changeCopies runs on the timer thread; only the view update is posted to the
					// UI thread.
					settings.changeCopies(increase);
					Activity activity = PrinterSettingFragment.this.getActivity();
					if (activity == null) {
						// Once the fragment has no activity, the repeater stops its timer and
						// the timer's thread.
						stop();
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateCopyButtons();
						}
					});
				}
			}, 0, 30);
		}

		private boolean isRunning() {
			// A null timer means stopped. stop sets it back to null, so a later start builds a new
			// Timer.
			return timer != null;
		}

		public void stop() {
			if(isRunning()) {
				timer.cancel();
				timer = null;
			}
		}
	}

	private void startRotation(ImageButton refreshButton){

		// Integer division happens before the cast: a button 45 px wide pivots at x = 22.
		final float cx = (float)(refreshButton.getWidth() / 2);
		final float cy = (float)(refreshButton.getHeight() / 2);
		RotateAnimation rAnim = new RotateAnimation(0f, 180f,cx , cy);
		// A 200 ms half turn. onRefresh(true) is called right away and does not wait for the
		// animation to end.
		rAnim.setDuration(200);

		refreshButton.startAnimation(rAnim);
		listener.onRefresh(true);
	}

	private void updateCopyButtons() {
		String copies = String.valueOf(settings.copyCount);
		copiesText.setText(copies);

		boolean canIncrease = settings.canChangeCopies(true);
		// Reaching either limit stops the repeater, whichever direction it is moving, and the
		// blocked button is disabled.
		if (!canIncrease) {
			repeater.stop();
		}
		increaseButton.setEnabled(canIncrease);

		boolean canDecrease = settings.canChangeCopies(false);
		if (!canDecrease) {
			repeater.stop();
		}
		decreaseButton.setEnabled(canDecrease);
	}

	/**
	 * Redraws every summary row, the stepper and the print button from settings. It must run after
	 * onCreateView has found the views, since until then the view fields are null.
	 */
	public void refreshSummaries() {
		// The setting types choose the category for getDisplayName. They are also the menu ids
		// passed to onSettingClicked: tray, layout, quality and enhance.
		String paperSource = PrintConstants.getDisplayName(getContext(),
				PrintConstants.TYPE_TRAY, settings.mediaSources.getSelected());
		String paperSize = PrintConstants.getDisplayName(getContext(),
				PrintConstants.TYPE_PAPER_SIZE, settings.mediaSizes.getSelected());
		String paperType = PrintConstants.getDisplayName(getContext(),
				PrintConstants.TYPE_PAPER_TYPE, settings.mediaTypes.getSelected());
		String layout = PrintConstants.getDisplayName(getContext(),
				PrintConstants.TYPE_LAYOUT, settings.layout.getSelected());
		String quality = PrintConstants.getDisplayName(getContext(),
				PrintConstants.TYPE_QUALITY, settings.printQuality.getSelected());
		String enhance = PrintConstants.getDisplayName(getContext(),
				PrintConstants.TYPE_ENHANCE, settings.imageEnhance.getSelected());

		bindSettingRow(trayView, R.string.paper_feed_settings, paperSource);
		bindSettingRow(paperSizeView, R.string.paper_size, paperSize);
		bindSettingRow(paperTypeView, R.string.paper_type, paperType);
		bindSettingRow(printLayoutView, R.string.layout, layout);
		bindSettingRow(printQualityView, R.string.quality, quality);
		bindSettingRow(imageEnhanceView, R.string.image_enhance, enhance);

		updateCopyButtons();
		// プリント中はボタンを無効にする
		boolean enablePrintButton = !printerController.isPrinting();
		printButton.setEnabled(enablePrintButton);
	}

	public void setSettings(PrintSettings settings) {
		// Replaces the settings held now, but onCreateView reads them again from the arguments, so
		// a rebuilt view goes back to those.
		this.settings = settings;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnInteractionListener) {
			listener = (OnInteractionListener) context;
		} else {
			// A host activity that does not implement OnInteractionListener fails at attach time.
			throw new RuntimeException(context.toString() + " must implement OnInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		printerController = PrintFunctionManager.getInstance(getContext());
		// The settings are read back from the arguments each time the view is created, and
		// resetCopies runs before anything is drawn.
		settings = (PrintSettings) getArguments().getSerializable(PrintSettings.TAG);
		settings.resetCopies();

		View view = inflater.inflate(R.layout.fragment_printer_setting, container, false);

		trayView = view.findViewById(R.id.tray);
		trayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSettingClicked(PrintConstants.TYPE_TRAY, settings.mediaSources);
			}
		});

		final ImageButton refreshButton = (ImageButton) view.findViewById(R.id.refresh);
		// findViewById on the button returns the button itself, since its own id matches. The
		// refresh text triggers the same rotation and refresh.
		refreshButton.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				startRotation(refreshButton);
			}
		});
		view.findViewById(R.id.refreshText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				startRotation(refreshButton);
			}
		});

		// The paper size and paper type rows are looked up only for their summaries; no click
		// handler is set on them here.
		paperSizeView = view.findViewById(R.id.paperSize);
		paperTypeView = view.findViewById(R.id.paperType);

		printLayoutView = view.findViewById(R.id.printLayout);
		printLayoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSettingClicked(PrintConstants.TYPE_LAYOUT, settings.layout);
			}
		});

		printQualityView = view.findViewById(R.id.printQuality);
		printQualityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSettingClicked(PrintConstants.TYPE_QUALITY, settings.printQuality);
			}
		});

		imageEnhanceView = view.findViewById(R.id.imageEnhance);
		imageEnhanceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSettingClicked(PrintConstants.TYPE_ENHANCE, settings.imageEnhance);
			}
		});

		copiesText = (TextView) view.findViewById(R.id.numOfCopies);

		bindCopyButton(view, R.id.increasePage, true);
		bindCopyButton(view, R.id.decreasePage, false);

		printButton = (Button) view.findViewById(R.id.doPrint);
		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPrint();
			}
		});

		// Called last, once every row, the copies text and both buttons have been found.
		refreshSummaries();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The host reference is dropped on detach; a later onAttach sets it again.
		listener = null;
	}
}
