/*
 * Holds a printer-side file's size, its modification time split into fields, and an attribute bit
 * mask. setDate fills the time fields from a Date, and equalsFile checks a PhotoItem against them.
 * Both use the default Calendar time zone and round seconds down to an even value, so a time
 * stored by one is matched by the other. The isDirectory and isReadOnly tests read fileAttribute
 * through the flag constants.
 */
package jp.calvanor.photolibrary.model.etc;

import java.util.Calendar;
import java.util.Date;

import jp.calvanor.photolibrary.model.PhotoItem;

public class PrinterFileInfo {
    public static final int EXT_FILE_ATTR_READONLY = 0x00000001;
    public static final int EXT_FILE_ATTR_HIDDEN = 0x00000002;
    public static final int EXT_FILE_ATTR_SYSTEM = 0x00000004;
    public static final int EXT_FILE_ATTR_DIRECTORY = 0x00000010;
    public static final int EXT_FILE_ATTR_ARCHIVE = 0x00000020;
    public static final int EXT_FILE_ATTR_NORMAL = 0x00000080;
    public static final int EXT_FILE_ATTR_TEMPORARY = 0x00000100;
    public static final int EXT_FILE_ATTR_COMPRESSED = 0x00000800;
    public static final int EXT_FILE_ATTR_WRITE_THROUGH = 0x80000000;
    public static final int EXT_FILE_ATTR_BACKUP_SEMANTICS = 0x02000000;
    public static final int EXT_FILE_ATTR_POSIX_SEMANTICS = 0x01000000;
    public static final int EXT_FILE_ATTR_DELETE_ON_CLOSE = 0x04000000;
    public static final int EXT_FILE_ATTR_NO_BUFFERING = 0x20000000;
    public static final int EXT_FILE_ATTR_RANDOM_ACCESS = 0x10000000;
    public static final int EXT_FILE_ATTR_SEQUENTIAL_SCAN = 0x08000000;

    private static final String TAG = "PrinterFileInfo";
    /**
     * Public fields are filled directly by callers. After setDate, month runs from 1 to 12 and
     * second is even.
     */
    public long fileSize;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int fileAttribute;

    /**
     * Returns true only when the item's date and size both match; an item without a date never
     * matches.
     */
    public boolean equalsFile(PhotoItem pi) {
        Date lastModified = pi.getDate();
        if (lastModified != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(pi.getDate());
            int temp_year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so adding one gives the 1-to-12 form that is stored
            // in month.
            int temp_month = cal.get(Calendar.MONTH) + 1;
            int temp_day = cal.get(Calendar.DAY_OF_MONTH);
            int temp_hour = cal.get(Calendar.HOUR_OF_DAY);
            int temp_minute = cal.get(Calendar.MINUTE);
            // Integer division drops odd seconds: 37 becomes 36 and 36 stays 36, giving two-second
            // steps as in setDate.
            int temp_second = (cal.get(Calendar.SECOND) / 2) * 2;
            boolean equalDate = ((year == temp_year) && (month == temp_month) && (day == temp_day)
                    && (hour == temp_hour) && (minute == temp_minute) && (second == temp_second));
            boolean equalSize = (pi.getFileSize() == fileSize);

            return (equalDate && equalSize);
        }

        return false;
    }

    public boolean isDirectory() {
        // A nonzero result after masking means the directory bit is set; isReadOnly tests its own
        // bit the same way.
        return (fileAttribute & EXT_FILE_ATTR_DIRECTORY) > 0x00;
    }

    public boolean isReadOnly() {
        return (fileAttribute & EXT_FILE_ATTR_READONLY) > 0x00;
    }

    public void setDate(Date date) {
        // A null date leaves the previous time fields untouched.
        if (date == null) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = (cal.get(Calendar.SECOND) / 2) * 2;
    }

    @Override
    public String toString() {
        return "PrinterFileInfo# fileSize:" + fileSize
                + ", year:" + year + ", month:" + month + ", day:" + day
                + ", hour:" + hour + ", minute:" + minute + ", second:" + second
                + ",fileAttribute:" + fileAttribute;
    }
}
