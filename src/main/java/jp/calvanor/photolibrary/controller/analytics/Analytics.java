/*
 * Counts user actions and print settings in the app-private "GoogleAnalytics" SharedPreferences
 * file, and uploads the totals as Google Analytics hits no more than once per 24 hours. Callers
 * use the single instance from getInstance and must call initialize with a Context first. The
 * record, increment, addSelectedPrinter and savePrintPreference methods add to the stored counts.
 * sendIfDue turns each stored group into tracker events and removes the keys it sent, so counting
 * starts again from zero. Most methods synchronize on the instance, so concurrent increments and
 * sends do not interleave.
 */
package jp.calvanor.photolibrary.controller.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.calvanor.photolibrary.R;
import jp.calvanor.photolibrary.controller.settings.AppRecord;
import jp.calvanor.photolibrary.etc.SelectedPrinter;
import jp.calvanor.photolibrary.model.print.PrintSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
    /**
     * Created eagerly but holds no Context or tracker until initialize runs.
     */
    private static Analytics INSTANCE = new Analytics();
    /**
     * Null until initialize; getPrefs dereferences it directly, so any preference access needs
     * initialize to have run first.
     */
    private Context context;
    private Tracker tracker;

    /**
     * トラッキングする情報が一意のコードキー上のボタンタップだけの場合に利用可能
     */
    public static final class TopButtonKeys {
        public static final String SMART_PHONE = "SmartPhone";
        public static final String GUIDE = "Guide";
        public static final String CALENDAR = "Calendar";
        public static final String ALBUM = "Album";
        public static final String FAVORITE = "Favorite";
        public static final String TRASH = "Trash";
        public static final String RECENT_HISTORY = "Recent";
        /**
         * sendTopButtonEvents reads only the keys listed here, in this order; a key counted
         * through recordCount but absent from this array stays stored and is never sent.
         */
        public static final String[] buttons = {
                SMART_PHONE,
                GUIDE,
                CALENDAR,
                ALBUM,
                FAVORITE,
                RECENT_HISTORY,
                TRASH,
        };
    }

    /**
     * 写真メニュー操作の回数を記録するキー
     */
    public static final class PhotoMenuKeys {
        public static final String CHANGE_DATE = "ChangeDate";
        public static final String ADD_FAVORITE = "AddFavorite";
        public static final String DELETE_FAVORITE = "DeleteFavorite";
        public static final String ADD_ALBUM = "AddAlbum";
        public static final String DELETE_ALBUM = "DeleteAlbum";
        public static final String COPY_TO_SMART_PHONE = "CopyToSmartPhone";
        public static final String MOVE_TO_TRASH = "MoveToTrash";
        public static final String RESTORE_TRASH = "RestoreTrash";
        public static final String EMPTY_TRASH = "EmptyTrash";
        public static final String SHARE = "Share";
        /**
         * sendPhotoMenuEvents walks this array the same way, so a new menu key must be added here
         * to be uploaded.
         */
        public static final String[] actions = {
                CHANGE_DATE,
                ADD_FAVORITE,
                DELETE_FAVORITE,
                ADD_ALBUM,
                DELETE_ALBUM,
                COPY_TO_SMART_PHONE,
                MOVE_TO_TRASH,
                RESTORE_TRASH,
                EMPTY_TRASH,
                SHARE,
        };
    }

    /*
     * コピー先と集計項目（回数・枚数）の組み合わせでシェアードプレファレンスのキーを作る
    */
    public static final class CopyKeys {
        static final String TO_SMART_PHONE = "ToSmartPhone";
        static final String TO_PRINTER = "ToPrinter";
        /**
         * Combined with each entry of metrics to form two times two, so four preference keys
         * checked by sendCopyEvents.
         */
        public static final String[] destinations = {
                TO_PRINTER,
                TO_SMART_PHONE,
        };

        static final String COUNT = "count";
        static final String NUM = "num";
        public static final String[] metrics = {
                COUNT,
                NUM,
        };
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    /**
     * Sent once for every due send, before any event hits.
     */
    private synchronized void sendScreenView() {
        tracker.setScreenName("EpsonPhotoLibrary");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * type names one group of the stored print JSON, and every key in that group becomes one event
     * labelled with the key. For example, a group "Size" holding {"X": 3} sends action "Size",
     * label "X", value 3.
     */
    private synchronized void sendEvents(JSONObject jsonObject, String type) throws JSONException {
        JSONObject devices = jsonObject.getJSONObject(type);
        Iterator<String> keys = devices.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // A non-numeric value throws JSONException, which ends the whole migration before the
            // stored JSON is removed.
            long value = devices.getLong(key);

            HitBuilders.EventBuilder eventBuilder =
                    new HitBuilders.EventBuilder()
                    .setCategory("Printing")
                    .setAction(type)
                    .setLabel(key)
                    .setValue(value);

            Map<String, String> map = eventBuilder.build();

            tracker.send(map);
        }
    }

    /**
     * A missing key starts at count, an existing one is added to; for example, stored 3 plus count
     * 2 stores 5.
     */
    private void incrementField(JSONObject jsonObject, String key, int count) throws JSONException {
        if (jsonObject.has(key)) {
            int stored = jsonObject.getInt(key);
            jsonObject.put(key, stored + count);
        } else {
            jsonObject.put(key, count);
        }
    }

    /**
     * The named group must already exist, because getJSONObject throws JSONException when it is
     * missing.
     */
    private void incrementNestedField(JSONObject jsonObject, String property, String key, int count) throws JSONException {
        incrementField(jsonObject.getJSONObject(property), key, count);
    }

    /**
     * The tracker's settings come from the XML resource, and initialize creates it only once.
     */
    private synchronized void initTracker(Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
    }

    /**
     * The interval is 24 * 60 * 60 * 1000 = 86,400,000 ms and must be strictly exceeded. When
     * lastSendTime is absent, nothing has been sent yet and the send is due.
     */
    private synchronized boolean isSendDue() {
        long lastSendTime = this.getPrefs().getLong("lastSendTime", 0);
        // For example, a last send at 1,000 ms and a time now of 86,401,000 ms give exactly
        // 86,400,000, which is not yet due.
        return Calendar.getInstance().getTimeInMillis() - lastSendTime > 24 * 60 * 60 * 1000;
    }

    private synchronized void sendSelectedPrinters() {
        Set<String> models = this.getPrefs().getStringSet(
                "SelectedPrinter", new HashSet<String>());
        if (models.size() > 0) {
            for (String model : models) {
                tracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Settings")
                                .setAction("SelectedPrinter")
                                .setLabel(model)
                                .build());
            }
            // The whole set is dropped after sending, so the next period starts empty and
            // addSelectedPrinter rebuilds it.
            this.getPrefs().edit().remove("SelectedPrinter").apply();
        }
    }

    private synchronized void sendTopButtonEvents() {
        for (String button : TopButtonKeys.buttons) {
            long count = this.getPrefs().getLong(button, 0);
            // Zero or absent counts send nothing; removing the key after sending makes the next
            // period count from zero.
            if (count != 0) {
                tracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("TopButton")
                                .setAction(button)
                                .setValue(count)
                                .build());
                this.getPrefs().edit().remove(button).apply();
            }
        }
    }

    private synchronized void sendCopyEvents() {
        for (String destination : CopyKeys.destinations) {
            for (String metric : CopyKeys.metrics) {
                // For example, "ToPrinter" + "_" + "count" gives "ToPrinter_count", the same key
                // recordToPrinter writes.
                String key = destination + "_" + metric;
                long count = this.getPrefs().getLong(key, 0);
                if (count != 0) {
                    tracker.send(
                            new HitBuilders.EventBuilder()
                                    .setCategory("Copy")
                                    .setAction(destination)
                                    .setLabel(metric)
                                    .setValue(count)
                                    .build());
                    this.getPrefs().edit().remove(key).apply();
                }
            }
        }
    }

    private synchronized void sendPhotoMenuEvents() {
        for (String action : PhotoMenuKeys.actions) {
            long count = this.getPrefs().getLong(action, 0);
            if (count != 0) {
                tracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("PhotoMenu")
                                .setAction(action)
                                .setValue(count)
                                .build());
                this.getPrefs().edit().remove(action).apply();
            }
        }
    }

    /**
     * All ten groups must be present, because savePrintPreference and migratePrintPreference call
     * getJSONObject on each of them, which throws on a missing name.
     */
    private JSONObject createDefaultPrintPreference() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Printer", new JSONObject());

        JSONObject printingSummary = new JSONObject();
        printingSummary.put("count", 0);
        printingSummary.put("num", 0);
        jsonObject.put("Printing", printingSummary);

        jsonObject.put("Tray", new JSONObject());
        jsonObject.put("Size", new JSONObject());
        jsonObject.put("Type", new JSONObject());
        jsonObject.put("Layout", new JSONObject());
        jsonObject.put("Quality", new JSONObject());
        jsonObject.put("Enhance", new JSONObject());
        jsonObject.put("listType", new JSONObject());
        jsonObject.put("ThumbFiles", new JSONObject());

        return jsonObject;
    }

    private synchronized void migratePrintPreference() {
        try {
            SharedPreferences prefs = getPrefs();
            String printPreferenceJson = prefs.getString("PrintPreferenceKey", null);
            // No print has been saved since the last migration, so there is nothing to send.
            if (printPreferenceJson == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject(printPreferenceJson);
            sendEvents(jsonObject, "Printer");
            sendEvents(jsonObject, "Printing");
            sendEvents(jsonObject, "Tray");
            sendEvents(jsonObject, "Size");
            sendEvents(jsonObject, "Type");
            sendEvents(jsonObject, "Layout");
            sendEvents(jsonObject, "Quality");
            sendEvents(jsonObject, "Enhance");
            sendEvents(jsonObject, "listType");
            sendEvents(jsonObject, "ThumbFiles");
            // Reached only after all ten groups were sent; a JSONException skips this, and the
            // stored JSON stays for the next due send.
            prefs.edit().remove("PrintPreferenceKey").apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looked up on each use rather than cached; every caller shares the same private file.
     */
    private synchronized SharedPreferences getPrefs() {
        return context.getSharedPreferences("GoogleAnalytics", Context.MODE_PRIVATE);
    }

    public void initialize(Context context) {
        // Only the first call stores the Context and builds the tracker; later calls, even with
        // another Context, change nothing.
        if (this.context == null) {
            this.context = context;
            this.initTracker(context);
        }
    }

    /**
     * An absent key counts as 0, so the first call stores 1.
     */
    public synchronized void recordCount(String key) {
        if (this.isEnabled()) {
            long count = this.getPrefs().getLong(key, 0) + 1;
            this.getPrefs().edit().putLong(key, count).apply();
        }
    }

    /**
     * For example, stored count 4 and num 10 with pageCount 3 become 5 and 13.
     */
    public synchronized void recordToPrinter(int pageCount) {
        if (this.isEnabled()) {
            long count = this.getPrefs().getLong("ToPrinter_count", 0);
            long num = this.getPrefs().getLong("ToPrinter_num", 0);
            // The count and the page total are written in two separate edits.
            this.getPrefs().edit().putLong("ToPrinter_count", count + 1).apply();
            this.getPrefs().edit().putLong("ToPrinter_num", num + pageCount).apply();
        }
    }

    public synchronized void recordToSmartPhone(int imageCount){
        if (this.isEnabled()) {
            long count = this.getPrefs().getLong("ToSmartPhone_count", 0);
            long num = this.getPrefs().getLong("ToSmartPhone_num", 0);
            this.getPrefs().edit().putLong("ToSmartPhone_count", count + 1).apply();
            this.getPrefs().edit().putLong("ToSmartPhone_num", num + imageCount).apply();
        }
    }

    /**
     * Each distinct model is kept until the next due send uploads it as its own event.
     */
    public synchronized void addSelectedPrinter(String model) {
        if (this.isEnabled()) {
            // Copied into a new set because the set that getStringSet returns must not be modified
            // in place.
            Set<String> models = new HashSet<String>(this.getPrefs().getStringSet(
                    "SelectedPrinter", new HashSet<String>()));
            if (!models.contains(model)) {
                models.add(model);
            }
            this.getPrefs().edit().putStringSet("SelectedPrinter", models).apply();
        }
    }

    /**
     * Same read, add one and store steps as recordCount.
     */
    public synchronized void incrementCount(String key) {
        if (this.isEnabled()) {
            long count = this.getPrefs().getLong(key, 0);
            count++;
            this.getPrefs().edit().putLong(key, count).apply();
        }
    }

    /**
     * recordCount, recordToPrinter, recordToSmartPhone, addSelectedPrinter, incrementCount and
     * sendIfDue check this first, so when it is false they count and send nothing.
     */
    public synchronized boolean isEnabled() {
        return AppRecord.getInstance().getUserSurveyValue(context);
    }

    public synchronized void savePrintPreference(PrintSettings printSettings, String listType, int imageCount) {
        SharedPreferences prefs = getPrefs();

        try {
            String printPreferenceJson = prefs.getString("PrintPreferenceKey", null);
            // Stored JSON is used as it is, so it must already hold every group; with nothing
            // stored, the zeroed template is used instead.
            JSONObject jsonObject = (printPreferenceJson != null)
                    ? new JSONObject(printPreferenceJson)
                    : createDefaultPrintPreference();

            JSONObject properties;

            // モデル
            properties = jsonObject.getJSONObject("Printer");
            String model = SelectedPrinter.getSelectedModelName(context);
            // When no model is selected, the Printer group is left unchanged.
            if (model != null) {
                incrementField(properties, model, 1);
            }

            // プリンタへのコピーに関連しているの回数とコピー枚数
            properties = jsonObject.getJSONObject("Printing");
            incrementField(properties, "count", 1);
            // For example, the first save with copyCount 2 moves Printing count from 0 to 1 and
            // num from 0 to 2.
            incrementField(properties, "num", printSettings.copyCount);

            // Each setting's getSelected() becomes the key whose count is raised by one.
            incrementNestedField(jsonObject, "Tray", printSettings.mediaSources.getSelected(), 1);
            incrementNestedField(jsonObject, "Layout", printSettings.layout.getSelected(), 1);
            incrementNestedField(jsonObject, "Size", printSettings.mediaSizes.getSelected(), 1);
            incrementNestedField(jsonObject, "Type", printSettings.mediaTypes.getSelected(), 1);
            incrementNestedField(jsonObject, "Quality", printSettings.printQuality.getSelected(), 1);
            incrementNestedField(jsonObject, "Enhance", printSettings.imageEnhance.getSelected(), 1);

            // listType is counted only for the thumbnail list layout; for other layouts the
            // argument is ignored.
            if ("thumbnaillist".equals(printSettings.layout.getSelected())) {
                incrementNestedField(jsonObject, "listType", listType, 1);
            }

            // For example, an imageCount of 5 adds 5 to ThumbFiles "num"; 0 or less leaves it
            // untouched.
            if (imageCount > 0) {
                incrementNestedField(jsonObject, "ThumbFiles",  "num", imageCount);
            }

            // The whole object replaces the stored string; after migratePrintPreference removes
            // it, the next save starts from the template.
            prefs.edit().putString("PrintPreferenceKey", jsonObject.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each send step removes what it uploaded, so a second call within the interval would find
     * nothing, and isSendDue already blocks it.
     */
    public synchronized void sendIfDue() {
        if (this.isEnabled()) {
            if (isSendDue()) {
                sendScreenView();
                sendSelectedPrinters();
                sendTopButtonEvents();
                sendCopyEvents();
                sendPhotoMenuEvents();
                migratePrintPreference();
                // Written after every step, even when migratePrintPreference caught a
                // JSONException, so the next attempt waits for the full interval.
                this.getPrefs().edit().putLong("lastSendTime", Calendar.getInstance().getTimeInMillis()).apply();
            }
        }
    }
}
