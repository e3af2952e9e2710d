/*
 * Holds the option list and selected index for one print setting, and saves each valid selection
 * under its key in the printer settings preferences. The constructor restores the stored option,
 * or the given default when none is stored, by finding it in the list. A selectedIndex of -1 means
 * nothing is chosen, and getSelected then reports the first option.
 */
package jp.calvanor.photolibrary.model.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.calvanor.photolibrary.etc.AppPreferences;

public class SettingItem implements Serializable {
    private String key;
    private String[] options;
    /**
     * This stays -1 until select is called, and it can hold an out-of-range index if select was
     * given one.
     */
    public int selectedIndex = -1;

    public SettingItem(Context c, String id, String[] optionsList, String defaultOption) {
        key = id;
        options = optionsList;
        SharedPreferences prefs = AppPreferences.getPrinterSettings(c);
        String selectedOption = prefs.getString(id, null);
        if (selectedOption == null) {
            selectedOption = defaultOption;
        }
        if (selectedOption != null) {
            // A match calls select, which writes the option back to preferences, so a default
            // becomes the stored choice; with no match, nothing is selected.
            for (int i = 0; i < optionsList.length; i++) {
                if (optionsList[i].equals(selectedOption)) {
                    select(c, i);
                }
            }
        }
    }

    public int indexOf(String option) {
        return Arrays.asList(options).indexOf(option);
    }

    public String select(Context c, int index) {
        String selectedOption;
        // The index is stored before the bounds check, so an invalid index stays in selectedIndex
        // even though the call returns an empty string and saves nothing.
        selectedIndex = index;
        try {
            selectedOption = options[index];
            AppPreferences.getPrinterSettings(c)
                    .edit()
                    .putString(key, selectedOption)
                    .apply();
        } catch (IndexOutOfBoundsException e) {
            // The printer may report an option index that is not in the list.
            Log.w("SettingItem", "Printer may have sent an unexpected setting.");
            selectedOption = "";
        }
        return selectedOption;
    }

    public String[] getOptions() {
        return options;
    }

    public String getSelected() {
        String selectedOption;
        if (selectedIndex == -1) {
            selectedOption = options[0];
        } else {
            try {
                selectedOption = options[selectedIndex];
            } catch (IndexOutOfBoundsException e) {
                selectedOption = "";
            }
        }
        return selectedOption;
    }

    public void removeOption(String option) {
        List<String> optionsAsList = new ArrayList<>(Arrays.asList(options));
        int removedPos = optionsAsList.indexOf(option);
        // Clears the selection when the removed entry is the selected one; a selection after it
        // shifts down by one with the entries.
        if (optionsAsList.remove(option) && selectedIndex == removedPos) {
            selectedIndex = -1;
        } else if (removedPos != -1 && selectedIndex > removedPos) {
            selectedIndex--;
        }
        options = optionsAsList.toArray(new String[0]);
    }
}
