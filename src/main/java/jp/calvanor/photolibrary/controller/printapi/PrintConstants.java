/*
 * Turns printer setting keys into localized text for menus. Each TYPE_ constant names a settings
 * menu, and getTitle maps it to a string resource. getDisplayName picks one of the nested lookup
 * maps by type and maps a key reported for that setting to a resource id, falling back to the key
 * itself when no id is found. The nested maps are filled once in static initializers and are read
 * only through getDisplayName, which getDisplayNames applies to a whole array.
 */
package jp.calvanor.photolibrary.controller.printapi;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.calvanor.photolibrary.R;

public class PrintConstants {
    public static final String className = "jp.calvanor.photolibrary.controller.b.a.b";

    // メニュー アイテム タイプ
    public static final int TYPE_TRAY = 1;
    /**
     * Values 1 to 7 are the only types getTitle resolves, while getDisplayName handles 1 to 6.
     */
    public static final int TYPE_PAPER_SIZE = 2;
    public static final int TYPE_PAPER_TYPE = 3;
    public static final int TYPE_LAYOUT = 4;
    public static final int TYPE_QUALITY = 5;
    public static final int TYPE_ENHANCE = 6;
    public static final int TYPE_LIST_TYPE = 7;

    /**
     * Returns null rather than placeholder text for any type outside 1 to 7, so a caller showing
     * the result must handle null.
     */
    public static String getTitle(Context context, int type) {
        int titleId;
        switch (type) {
            case TYPE_TRAY:
                titleId = R.string.paper_feed_settings;
                break;
            case TYPE_PAPER_SIZE:
                titleId = R.string.paper_size;
                break;
            case TYPE_PAPER_TYPE:
                titleId = R.string.paper_type;
                break;
            case TYPE_LAYOUT:
                titleId = R.string.layout;
                break;
            case TYPE_QUALITY:
                titleId = R.string.quality;
                break;
            case TYPE_ENHANCE:
                titleId = R.string.image_enhance;
                break;
            case TYPE_LIST_TYPE:
                titleId = R.string.list_type;
                break;
            default:
                return null;
        }
        // getString resolves the resource id in the context's current locale.
        return context.getString(titleId);
    }

    public static String getDisplayName(Context context, int type, String key) {
        // The switch has no case for TYPE_LIST_TYPE or other types, so tmpId stays null and the
        // raw key is shown, as for a key missing from its map.
        Integer tmpId = null;
        try {
            switch (type) {
                case TYPE_TRAY:
                    tmpId = TrayMap.map.get(key);
                    break;
                case TYPE_PAPER_SIZE:
                // Paper size and paper type share one map, so size keys and media keys live side
                // by side in MediaTypeMap.
                case TYPE_PAPER_TYPE:
                    tmpId = MediaTypeMap.map.get(key);
                    break;
                case TYPE_LAYOUT:
                    tmpId = LayoutMap.map.get(key);
                    break;
                case TYPE_QUALITY:
                    tmpId = QualityMap.map.get(key);
                    break;
                case TYPE_ENHANCE:
                    tmpId = EnhanceMap.map.get(key);
                    break;
                default:
                    break;
            }
            // When tmpId is null, unboxing it for getString throws the NullPointerException
            // handled below. A null key also ends there, since no map entry has a null key.
            return context.getString(tmpId);
        } catch (NullPointerException e) {
            // key not found in the map: fall back to the raw key
            Log.e("PrintConstants", "name: Unknown key :" + key);
            return key;
        }
    }

    /**
     * Keeps order and length, so names[i] is the text for keys[i] and unknown keys pass through
     * unchanged. An empty array gives an empty array, and a null array throws outside
     * getDisplayName's catch.
     */
    public static String[] getDisplayNames(Context context, int type, String[] keys) {
        String[] names = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = getDisplayName(context, type, keys[i]);
        }
        return names;
    }

    /**
     * Maps paper source keys to string ids; HashMap lookup is case sensitive, so "Top" would fall
     * back to the raw key.
     */
    public static class TrayMap {
        private final static Map<String, Integer> map = new HashMap<>();

        static {
            map.put("top", R.string.tray_top);
            map.put("bottom", R.string.tray_bottom);
        }
    }

    /**
     * Holds both paper size keys, which embed the dimensions (for example "iso_a4_210x297mm"), and
     * media type keys (for example "photographic-matte"), because both menu types look up here.
     */
    public static class MediaTypeMap {
        private final static Map<String, Integer> map = new HashMap<>();

        static {
            map.put("iso_a4_210x297mm", R.string.iso_a4_210x297mm);
            map.put("jis_b5_182x257mm", R.string.jis_b5_182x257mm);
            map.put("oe_photo-l_3.5x5in", R.string.oe_photo_l_3_5x5in);
            map.put("na_5x7_5x7in", R.string.na_5x7_5x7in);
            map.put("jpn_hagaki_100x148mm", R.string.jpn_hagaki_100x148mm);
            map.put("na_index-4x6_4x6in", R.string.na_index_4x6_4x6in);
            map.put("custom_hivision_101.6x180.6mm", R.string.custom_hivision_101_6x180_6mm);
            map.put("na_govt-letter_8x10in", R.string.na_govt_letter_8x10in);
            map.put("na_letter_8.5x11in", R.string.na_letter_8_5x11in);
            map.put("na_legal_8.5x14in", R.string.na_legal_8_5x14in);
            map.put("iso_a5_148x210mm", R.string.iso_a5_148x210mm);
            map.put("custom_4psize_254x305mm", R.string.custom_4psize_254x305mm);
            map.put("iso_a3_297x420mm", R.string.iso_a3_297x420mm);
            map.put("na_ledger_11x17in", R.string.na_ledger_11x17in);
            map.put("iso_a6_105x148mm", R.string.iso_a6_105x148mm);
            map.put("jpn_chou3_120x235mm", R.string.jpn_chou3_120x235mm);
            map.put("jpn_chou4_90x205mm", R.string.jpn_chou4_90x205mm);
            map.put("custom_epson-18_120x176mm", R.string.custom_epson_18_120x176mm);
            map.put("custom_epson-1A_98x148mm", R.string.custom_epson_1A_98x148mm);
            map.put("jpn_you4_105x235mm", R.string.jpn_you4_105x235mm);
            map.put("iso_c6_114x162mm", R.string.iso_c6_114x162mm);
            map.put("custom_cardsize_55x91mm", R.string.custom_cardsize_55x91mm);
            map.put("custom_creditcardsize_54x86mm", R.string.custom_creditcardsize_54x86mm);
            map.put("jis_b6_128x182mm", R.string.jis_b6_128x182mm);
            map.put("stationery", R.string.stationery);
            map.put("photographic-high-gloss", R.string.photographic_high_gloss);
            map.put("photographic", R.string.photographic);
            map.put("photographic-semi-gloss", R.string.photographic_semigloss);
            map.put("photographic-glossy", R.string.photographic_glossy);
            map.put("custom-media-type-epson-44", R.string.custom_media_type_epson_44);
            map.put("photographic-matte", R.string.photographic_matte);
            map.put("stationery-coated", R.string.stationery_coated);
            map.put("custom-media-type-epson-2a", R.string.custom_media_type_epson_2a);
            map.put("stationery-inkjet", R.string.stationery_inkjet);
            map.put("custom-media-type-epson-1b", R.string.custom_media_type_epson_1b);
            map.put("custom-media-type-epson-02", R.string.custom_media_type_epson_02);
            map.put("custom-media-type-epson-19", R.string.custom_media_type_epson_19);
            map.put("labels", R.string.labels);
            map.put("envelope", R.string.envelope);
            map.put("custom-media-type-epson-47", R.string.custom_media_type_epson_47);
            // Repeats the hivision key with the same id, so put just replaces the entry and the
            // map still holds one mapping for it.
            map.put("custom_hivision_101.6x180.6mm", R.string.custom_hivision_101_6x180_6mm);
        }
    }

    /**
     * The same key may appear in more than one map, as "standard" does here and in EnhanceMap, so
     * the type argument decides which text is used.
     */
    public static class LayoutMap {
        private final static Map<String, Integer> map = new HashMap<>();

        static {
            map.put("standard", R.string.layout_standard);
            map.put("borderless", R.string.layout_borderless);
            map.put("thumbnaillist", R.string.layout_thumbnails);
        }
    }

    /**
     * Quality keys map to four levels, and "x-best" is the key for the best-quality text.
     */
    public static class QualityMap {
        private final static Map<String, Integer> map = new HashMap<>();

        static {
            map.put("draft", R.string.quality_draft);
            map.put("normal", R.string.quality_normal);
            map.put("high", R.string.quality_high);
            map.put("x-best", R.string.quality_best);
        }
    }

    /**
     * Image enhancement keys, so getDisplayName returns one of these six texts or the raw key.
     */
    public static class EnhanceMap {
        private final static Map<String, Integer> map = new HashMap<>();

        static {
            map.put("standard", R.string.enhance_standard);
            map.put("people", R.string.enhance_people);
            map.put("scenery", R.string.enhance_scenery);
            map.put("night", R.string.enhance_night);
            map.put("pim", R.string.enhance_pim);
            map.put("none", R.string.enhance_none);
        }
    }
}
