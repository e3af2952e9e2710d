/*
 * Builds and parses library-relative paths. Photos sit in year\MM\dd\ folders, or in a "none"
 * folder when they have no date, under a base path that setBasePath sets for the whole process.
 * Separator type 0 is "/" and type 1 is "\". Date paths always use type 1, and splitting on "\"
 * needs the doubled form because String.split takes a regex. PhotoItem uses these methods for
 * display paths, and the parse methods turn folder paths back into numbers or epoch milliseconds.
 */
package jp.calvanor.photolibrary.etc;

import android.os.Environment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.calvanor.photolibrary.controller.command.ApiException;
import jp.calvanor.photolibrary.model.PhotoItem;

public class PathUtils {
	
	/**
	 * Holds null until setBasePath is called. The with_base builders add it to the front by plain
	 * string concatenation.
	 */
	private static String basePath = null;

	public static String getBasePath(){
		return basePath;
	}
	
	public static String getSeparator(int type){
		return getSeparator(type, false);
	}
	
	/**
	 * Any type other than 0 or 1 gives an empty separator. doubled_slash only matters for type 1,
	 * where it returns the regex-escaped form used by split.
	 */
	public static String getSeparator(int type, boolean doubled_slash){
		if(type == 0)return "/";
		if(type == 1){
			if(doubled_slash)return "\\\\";
			return "\\";
		}
		return "";
	}
	
	public static List<String> getPhotoPaths(List<PhotoItem> items,
			boolean with_base){
		List<String> paths = new ArrayList<String>();
		for(PhotoItem item : items){
			paths.add(item.getDisplayPath(with_base));
		}
		return paths;
	}

	/**
	 * A null date gives "none\" without the base, whatever with_base is. Calendar months start at
	 * 0, hence the +1: 5 March 2021 becomes "2021\03\05\".
	 */
	public static String getDatePath(Date date, boolean with_base){
		if(date == null)return getNoneFolder();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		return buildDatePath(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH), with_base);
	}

	/**
	 * Month and day are zero-padded to two digits and the year is not padded. The trailing
	 * separator lets joinPath add a file name directly.
	 */
	public static String buildDatePath(int year, int month, int day, boolean with_base){
		String sep = getSeparator(1);		
		String ret = year + sep +
				String.format("%1$02d", month) + sep +
				String.format("%1$02d", day) + sep;
		
		if(with_base)ret = getBasePath() + ret;
		return ret;
	}

	/**
	 * With no dot, lastIndexOf gives -1, so the whole string is returned. getBaseName on the same
	 * input throws StringIndexOutOfBoundsException.
	 */
	public static String getExtension(String path){
		return path.substring(path.lastIndexOf(".") + 1);
	}
	
	public static String getBaseName(String path){
		return path.substring(0, path.lastIndexOf("."));
	}

	/**
	 * For "a\b\c.jpg" with type 1 this returns "a\b". A path without the separator throws.
	 */
	public static String getParentPath(String path, int type){
		int i = path.lastIndexOf(getSeparator(type));
		if(i == -1)throw new RuntimeException("Separator not found. may be invalid path");
		return path.substring(0, i);
	}
	
	/**
	 * Adds a separator only when a is non-empty and does not already end with one. So joinPath(1,
	 * "", "x") is "x" and joinPath(1, "none\", "x") is "none\x".
	 */
	public static String joinPath(int type, String a, String b){
		String sep = getSeparator(type);
		if(!a.endsWith(sep) && a.length() != 0){
			return a + sep + b;
		}
		return a + b;
	}
	
	/**
	 * A date that fails CommonUtil.isValidDate goes to the none folder, the same as a null date.
	 */
	public static String getPhotoPath(PhotoItem item, boolean with_base){
		Date d = item.getDate();
		String path;
		if(d == null || !CommonUtil.isValidDate(d)){
			path = joinPath(1, getNoneFolder(), item.getFileName());
		}else{
			path = joinPath(1, getDatePath(d, false), item.getFileName());			
		}
		
		if(with_base){
			return getBasePath() + path;
		}
		return path;
		
	}
	
	public static void setBasePath(String path){
		basePath = path;
	}

	public static String getLibraryFolder(){
		return "EPLIB" + getSeparator(1);
	}
	
	public static String getNoneFolder(){
		return "none" + getSeparator(1);
	}
	
	/**
	 * Example: "2021\03\05\IMG.jpg" gives lastSegment "IMG.jpg" and base name "IMG", so the result
	 * is "2021\03\05\EPLIB\IMG".
	 */
	public static String getLibraryPath(String photo_path){
		String fname = getLastSegment(photo_path, 1);
		fname = getBaseName(fname);
		return getParentPath(photo_path, 1) + 
				getSeparator(1) + getLibraryFolder() + fname; 
	}
	
	/**
	 * With no separator, lastIndexOf gives -1 and the whole path is returned.
	 */
	public static String getLastSegment(String path, int type){
		return path.substring(path.lastIndexOf(getSeparator(type)) + 1);
	}

	/**
	 * Removes the base path prefix from the given path, if present.
	 */
	public static String stripBasePath(String path) {
		String base = getBasePath();
		if (path.startsWith(base)) {
			path = path.substring(base.length());
		}
		return path;
	}
	
	public static String getExternalRoot(){
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VendorPhotoLibrary/";
	}

	/**
	 * The limit is 255, minus the length of the base path, a date-folder template and the library
	 * folder, minus 4 more. Names longer than that lose the overflow from the end of the base name
	 * and keep their extension: with a limit of 200, a 210-character name loses 10 characters.
	 */
	public static String shortenFileName(String fname){
		//unix filename max is 255
		//fname length max is 255 - base_path length
		int max_filenamelength =  255 - (getBasePath() + "yyyy/MM/dd/" + getLibraryFolder()).length() - 4;
		if(fname.length() <= max_filenamelength)return fname;
		
		String orig = fname;
		String ext = getExtension(fname);
		fname = getBaseName(fname);
		
		int left = orig.length() - max_filenamelength;
		
		fname = fname.substring(0, fname.length() - left
				) + "." + ext;
		
		return fname;
	}
	
	public static Integer[] parseDateParts(String str){
		String[] parts = splitDate(str);
		return new Integer[]{Integer.valueOf(parts[0]),
				Integer.valueOf(parts[1]), Integer.valueOf(parts[2])};
	}

	/**
	 * Removes one trailing "\" and then splits, so "2021\03\05\" gives ["2021","03","05"].
	 */
	public static String[] splitDate(String str){
		String sep = PathUtils.getSeparator(1);
		if(str.endsWith(sep)){
			str = str.substring(0, str.lastIndexOf(sep));
		}
		return str.split(getSeparator(1, true));
	}

	/**
	 * Returns null when there are fewer than three parts or when one is not a number. Parts after
	 * the third are ignored, so "2021\03\05\IMG.jpg" gives {2021,3,5}.
	 */
	public static int[] parseDateNumbers(String str){
		String[] parts = str.split(getSeparator(1, true));
		if(parts.length < 3)return null;
		
		try{
			int year = Integer.valueOf(parts[0]);
			int month = Integer.valueOf(parts[1]);
			int day = Integer.valueOf(parts[2]);
			
			int[] ret = new int[]{0, 0, 0};
			ret[0] = year;
			ret[1] = month;
			ret[2] = day;
			
			return ret;
		}catch(NumberFormatException nfe){
			return null;
		}
	}
	
	/**
	 * Rebuilds the date as unpadded "y/m/d" and parses it with a lenient SimpleDateFormat in the
	 * default time zone. The result is local midnight in epoch milliseconds. Non-numeric parts
	 * become ApiException.
	 */
	public static long parseDateMillis(String str)
			throws ApiException {
		
		String[] parts = splitDate(str);
		
		String datestr;
		try{
			datestr = Integer.valueOf(parts[0]) + "/" +
					Integer.valueOf(parts[1]) + "/" + Integer.valueOf(parts[2]);
		}catch(NumberFormatException nfe){
			throw new ApiException("invalid path:" + str);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);
		try {
			Date date = sdf.parse(datestr);
			
			return date.getTime();
		} catch (ParseException parseex) {
			throw new ApiException("invalid path:" + str);
		}
	}

}
