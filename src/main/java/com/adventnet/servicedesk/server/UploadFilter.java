package com.adventnet.servicedesk.server;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;

import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.servicedesk.mvc.ActionServlet;

/**
 * Hands the files of a multipart request to the servlets as the front controller does for the
 * actions: saved to temporary files, listed in the request attribute MULTIPART_FORM_REQUEST, and
 * deleted when the request ends.
 */
public class UploadFilter implements Filter
{
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		List<UploadedFileItem> uploads = List.of();
		try {
			// The content type is compared in lower case, so Multipart/Form-Data with a boundary
			// also matches.
			if (request.getContentType() != null && request.getContentType().toLowerCase().startsWith("multipart/form-data")) {
				request.setAttribute(Request.MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
				uploads = ActionServlet.readUploads(request);
			}
			chain.doFilter(req, res);
		} finally {
			for (UploadedFileItem item : uploads) {
				// Items with no saved file are skipped.
				if (item.getUploadedFile() != null) {
					item.getUploadedFile().delete();
				}
			}
		}
	}
}
