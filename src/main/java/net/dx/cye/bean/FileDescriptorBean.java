/*
 * Mutable holder for one downloaded file's path, file type, sequence number, progress and the id
 * of the text view that shows it; it has only getters and setters with no checks, so each field
 * stays null or zero until it is set.
 */
package net.dx.cye.bean;

import net.talrolor.utils.FileUtil.FILE_TYPE;

/**
 * 下载文件描述符
 */
public class FileDescriptorBean {
	String filePath;
	FILE_TYPE fileType;
	int sequence;
	int progress;
	int textViewId;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public FILE_TYPE getFileType() {
		return fileType;
	}

	public void setFileType(FILE_TYPE fileType) {
		this.fileType = fileType;
	}

	public int getTextViewId() {
		return textViewId;
	}

	public void setTextViewId(int textViewId) {
		this.textViewId = textViewId;
	}

}
