/*
 * Represents one photo: a local file (type 0) or a file held on the printer (type 1), plus
 * selection and star flags and file metadata. PathUtils handles the paths. Type 1 paths are
 * already date-folder paths, while local items show either a stored relative path or one built
 * from their date. Selection changes can be sent to PhotoController, and existence checks for
 * printer files go through PrinterManager.compareFile.
 */
package jp.calvanor.photolibrary.model;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import jp.calvanor.photolibrary.controller.PhotoController;
import jp.calvanor.photolibrary.controller.export.ExifUtils;
import jp.calvanor.photolibrary.controller.printer.FileAccessException;
import jp.calvanor.photolibrary.controller.printer.PrinterException;
import jp.calvanor.photolibrary.controller.printer.PrinterManager;
import jp.calvanor.photolibrary.etc.CommonUtil;
import jp.calvanor.photolibrary.etc.DateTimeUtil;
import jp.calvanor.photolibrary.etc.PathUtils;

public class PhotoItem implements Serializable{

	public static final String CLASS_TAG = "jp.calvanor.photolibrary.model.a";

	// 0: local file, 1: file on the printer
	private int type;
	private boolean selected, starred;
	private Date date;
	private long modifiedTime;
	/**
	 * relativePath is kept without the base prefix. When it is null, getDisplayPath builds the
	 * path from date instead.
	 */
	private String path, mimeType, relativePath;
	private long fileSize;
	private boolean uploaded;
	
	public PhotoItem(int type, String path){
		this.type = type;
		this.path = path;
	}
	
	/**
	 * Local paths are split on "/" and printer paths on "\".
	 */
	public String getFileName() {
		return PathUtils.getLastSegment(this.path,
				type == 0 ? 0 : 1);
	}
	
	/**
	 * Type 1 uses path as it is. A local item uses relativePath if set, otherwise a path built
	 * from date.
	 */
	public String getDisplayPath(boolean with_base){
		if(this.type == 1){
			if(with_base == false)return getPath();
			return PathUtils.getBasePath() + getPath();
		}
		if(this.relativePath == null)return PathUtils.getPhotoPath(this, with_base);
		
		if(with_base == false)return this.relativePath;
		return PathUtils.getBasePath() + this.relativePath;
	}
	
	/**
	 * For a printer file, a compareFile result of 1 means the file is absent and any other result
	 * means present. A printer or file-access exception gives false.
	 */
	public boolean existsOnDisk(Context context){
		if(this.type == 0)
			return new File(getPath()).exists();
		try {
			int res = PrinterManager.getInstance(context).compareFile(this);
			if(res == 1)
				return false;
			return true;
		} catch (PrinterException | FileAccessException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void setMimeType(String mimeType){
		this.mimeType = mimeType;
	}

	public void setDate(Date date) {
		this.date = date;
	}
	
	public void setModifiedTime(long time) {
		this.modifiedTime = time;
	}
	
	/**
	 * A path that does not start with the base is stored unchanged.
	 */
	public void setRelativePath(String path) {
		String base_path = PathUtils.getBasePath();
		if (path.startsWith(base_path)) {
			path = path.substring(base_path.length(), path.length());
		}
		this.relativePath = path;
	}

	public void setStarred(boolean starred){
		this.starred = starred;
	}
	
	/**
	 * The flag is set before notifyPhoto runs, so the controller sees the new value.
	 */
	public void setSelected(boolean selected, boolean shouldUpdateController) {
		this.selected = selected;
		if(shouldUpdateController)PhotoController.getInstance(null).notifyPhoto(this);
	}

	public void setFileSize(long val){
		this.fileSize = val;
	}
		
	public void setUploaded(boolean val) {
		this.uploaded = val;
	}

	public int getType() {
		return this.type;
	}

	public boolean isSelected() {
		return this.selected;
	}
	
	/**
	 * Always notifies PhotoController.
	 */
	public void toggleSelected(){
		setSelected(!isSelected(), true);
	}

	public boolean isStarred() {
		return this.starred;
	}

	public Date getDate() {
		return this.date;
	}
	
	public long getModifiedTime() {
		return this.modifiedTime;
	}
	
	/**
	 * Compares only type and path. Items of different types with the same path are not the same,
	 * and all metadata is ignored.
	 */
	public boolean isSameAs(PhotoItem other) {
		return this.getType() == other.getType()
				&& this.getPath().equals(other.getPath());
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public long getFileSize() {
		return this.fileSize;
	}

	public boolean isUploaded() {
		return this.uploaded;
	}

	/**
	 * Both tests must pass: the extension must be jpg, jpeg or jpe in any case, and the mime type
	 * must be exactly image/jpeg. A null mime type gives false.
	 */
	public boolean isJpeg() {
		String ext = PathUtils.getExtension(this.path).toLowerCase();
		boolean ext_ret = ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe");
		boolean mime_ret = false;
		if(this.mimeType != null){
			mime_ret = this.mimeType.equals("image/jpeg");
		}
		return ext_ret && mime_ret;
	}
	
	/**
	 * A local item takes its date from EXIF, not from the date field, and a missing or invalid
	 * date gives null. A printer item reads the date from its folders: "2021\03\05\IMG.jpg" gives
	 * 2021, 3, 5.
	 */
	public String getDateString(Context context){
		String ret = null;
		if(this.type == 0){
			Date date = ExifUtils.getExifDate(this);
			if(date != null &&
					CommonUtil.isValidDate(date)){
				ret = DateTimeUtil.formatDateLocalized(context, date);
			}
		}else{
			int[] nums = PathUtils.parseDateNumbers(getPath());
			if(nums == null)return null;
			ret = DateTimeUtil.formatDate(context, nums[0], nums[1], nums[2]);
		}
		return ret;
	}
	
	
	@Override
	public String toString() {
		return "Path:" + this.path
				+ ", Date:" + this.date
				+ ", fileSize:" + this.fileSize;
	}
}
