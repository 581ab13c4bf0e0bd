package zalderex.jspupload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file sent to the server through an html form: its name, content type and size, and
 * the access to its data that each parser gives.
 */
public abstract class UploadFile {
	private String fileName = null;
	private String contentType = null;
	/**
	 * Stays 0 until a parser sets it.
	 */
	private long fileSize = 0;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public abstract byte[] getData();

	/**
	 * CfuUploadFile's reset deletes its temporary file.
	 */
	public abstract void reset();

	public abstract InputStream getInpuStream();

	protected abstract void saveAs(File f) throws IOException;
}
