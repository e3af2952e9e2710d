/*
 * Checks that removing an option from a SettingItem keeps the chosen value, even though standard
 * moves from index 2 to index 1.
 */
package jp.calvanor.photolibrary.model.print;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingItemTest {
    @Test
    public void removingAnOptionKeepsTheChosenOne() {
        String[] layouts = {"borderless", "thumbnaillist", "standard"};
        SettingItem layout = new SettingItem(RuntimeEnvironment.getApplication(), "layout-options", layouts, "standard");

        layout.removeOption("thumbnaillist");

        assertEquals("standard", layout.getSelected());
    }
}
