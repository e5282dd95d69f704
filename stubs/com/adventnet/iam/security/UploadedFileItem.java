package com.adventnet.iam.security;

import java.io.File;

/**
 * Stand-in for the security framework's record of one uploaded file. The front controller
 * (com.calvodex.servicedesk.mvc.ActionServlet) saves each file of a multipart request to a
 * temporary file and hands the list of these items on in the request attribute
 * MULTIPART_FORM_REQUEST. An item whose file could not be saved carries the exception, with its
 * error code, instead.
 */
public class UploadedFileItem
{
	private final String fileName;
	private final File uploadedFile;
	private final Long fileSize;
	private final IAMSecurityException exception;

	public UploadedFileItem(String fileName, File uploadedFile, long fileSize)
	{
		this.fileName = fileName;
		this.uploadedFile = uploadedFile;
		this.fileSize = fileSize;
		this.exception = null;
	}

	public UploadedFileItem(String fileName, IAMSecurityException exception)
	{
		this.fileName = fileName;
		this.uploadedFile = null;
		this.fileSize = null;
		this.exception = exception;
	}

	public String getFileName()
	{
		return fileName;
	}

	public File getUploadedFile()
	{
		return uploadedFile;
	}

	public Long getFileSize()
	{
		return fileSize;
	}

	/** The reason the file was not saved, or null when it was. */
	public IAMSecurityException getException()
	{
		return exception;
	}
}
