/*
 * Builds the selectable print options from a printer-info JSONObject. Each comma-separated option
 * string becomes a SettingItem, which restores its last choice from stored preferences or else
 * takes the printer's default. The class also reads the copy and file limits and tracks the copy
 * count, which changeCopies keeps between 1 and maxCopies.
 */
package jp.calvanor.photolibrary.model.print;

import android.content.Context;

import java.io.Serializable;

import jp.calvanor.photolibrary.controller.etc.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintSettings implements Serializable {
    public static final String TAG = "jp.calvanor.photolibrary.model.c.b";

    public SettingItem mediaSources;
    public SettingItem mediaTypes;
    public SettingItem mediaSizes;
    public SettingItem layout;
    public SettingItem printQuality;
    public SettingItem imageEnhance;
    public int maxFiles;
    public int copyCount;
    public int maxCopies;

    /**
     * If a JSONException occurs, it is printed and the object keeps only the fields assigned
     * before it; the rest stay null or zero.
     */
    public PrintSettings(Context c, JSONObject printerInfo, boolean supportLayoutOverride) {
        copyCount = 1;
        try {
            // When supportLayoutOverride is true, the layout list comes from this fixed object, so
            // "thumbnaillist" is its only option whatever the printer reports.
            JSONObject fixedLayoutInfo = new JSONObject("{\"layout-options\":\"thumbnaillist\"}");
            String printSourceDefault = JsonUtils.getJsonString(printerInfo, "print-media-source-default");
            String layoutDefault = JsonUtils.getJsonString(printerInfo, "layout-default");
            String printQualityDefault = JsonUtils.getJsonString(printerInfo, "print-quality-default");
            String imageEnhanceDefault = JsonUtils.getJsonString(printerInfo, "image-enhance-default");

            mediaSources = createSetting(c, printerInfo, "print-media-sources", printSourceDefault);
            // Sizes and types get no default here because applyMediaSettings, below, selects them
            // by the media source index.
            mediaSizes = createSetting(c, printerInfo, "print-media-sizes");
            mediaTypes = createSetting(c, printerInfo, "print-media-types");
            layout = supportLayoutOverride
                    ? createSetting(c, fixedLayoutInfo, "layout-options", layoutDefault)
                    : createSetting(c, printerInfo, "layout-options", layoutDefault);
            printQuality = createSetting(c, printerInfo, "print-quality-options", printQualityDefault);
            imageEnhance = createSetting(c, printerInfo, "image-enhance-options", imageEnhanceDefault);

            // get other data
            maxCopies = JsonUtils.getJsonInt(printerInfo, "copy-max");
            maxFiles = JsonUtils.getJsonInt(printerInfo, "file-max");

            // update maxCopies. change to 30 if copy-max is over 30
            if (maxCopies > 30) {
                maxCopies = 30;
            }

            // apply media source settings automatically
            applyMediaSettings(c, mediaSources.selectedIndex);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SettingItem createSetting(Context c, JSONObject printerInfo, String key) {
        return createSetting(c, printerInfo, key, null);
    }

    private SettingItem createSetting(Context c, JSONObject printerInfo, String key, String defaultOption) {
        // The options are split on commas, so "a,b" gives two entries and an empty string gives
        // one empty entry.
        String[] optionsList = JsonUtils.getJsonString(printerInfo, key)
                .split(",");
        return new SettingItem(c, key, optionsList, defaultOption);
    }

    public void resetCopies() {
        copyCount = 1;
    }

    public void applyMediaSettings(Context c, int selectedIndex) {
        mediaSizes.select(c, selectedIndex);
        mediaTypes.select(c, selectedIndex);
        mediaSources.select(c, selectedIndex);
    }

    public void changeCopies(boolean isIncrease) {
        if (isIncrease) {
            // At either limit the call does nothing; canChangeCopies, below, tests the same bounds
            // with < and >.
            if (copyCount == maxCopies) {
                return;
            }
        } else if (copyCount == 1) {
            return;
        }

        copyCount += (isIncrease) ? 1 : -1;
    }

    public boolean canChangeCopies(boolean isIncrease) {
        if (isIncrease) {
            return copyCount < maxCopies;
        } else {
            return copyCount > 1;
        }
    }
}
