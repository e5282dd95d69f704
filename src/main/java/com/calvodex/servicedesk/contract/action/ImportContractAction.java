/*
 * Handles the contract spreadsheet import screens, choosing a branch by the operation parameter.
 * parseCSVHeader stores an uploaded file under a per-user csv folder and shows its header row;
 * importContracts re-reads that file by name, passes each data row to ContractUtil, and writes
 * rejected rows to an .xls copy and an annotated .csv in the working directory. The two
 * failedContracts operations later stream those same files back to the user. Every import branch
 * needs ModifyContract or CreateContract permission, and the parser's open workbook is closed and
 * cleared in finally blocks after each read.
 */
package com.calvodex.servicedesk.contract.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.calvodex.servicedesk.imports.ExcelReader;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Cell;
import jxl.FormulaCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;

public final class ImportContractAction {

    private Logger logger = Logger.getLogger(ImportContractAction.class.getName());
    private static final int MAX_CONTRACT_IMPORT_COLS = 31;
    /**
     * The row limit counts the header row, so a sheet can hold at most 2500 data rows.
     */
    private static final int MAX_CONTRACT_IMPORT_ROWS = 2501;

    /**
     * The result is the mapping's forward for the name held in forward; a download returns null
     * because the body is already written.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(req);
        String forward = "default";
        String message = bnd.getString("sdp.contract.import.adderror");
        XLSParser xlsParser = new XLSParser();

        try {
            req.setAttribute("tabName", bnd.getString("sdp.header.contracts"));
            ImportContractForm f = (ImportContractForm) form;
            SDAuthorizationUtil sdautil = ServiceDeskUtil.getSDAuthorizationUtil();
            String operation = f.getOperation();
            req.setAttribute("operation", operation);

            // The with-errors download is the .csv file and the plain one is the .xls file,
            // matching the names written by importContracts.
            if ("failedContractsListWithErrors".equals(operation) || "failedContractsList".equals(operation)) {
                String extention = ".xls";
                if ("failedContractsListWithErrors".equals(operation)) {
                    extention = ".csv";
                }
                // The path is relative to the working directory; for user 42, failedContractsList
                // reads failedContractsList_42.xls. A missing file throws here and ends in the
                // outer catch.
                File file = new File(operation + "_" + ServiceDeskUtil.getInstance().getLoggedInUserID(req) + extention);
                try (InputStream input = new FileInputStream(file)) {
                    res.setHeader("Content-Length", Long.toString(file.length()));
                    res.setHeader("Content-disposition", "attachment; filename=" + operation + extention);
                    res.setHeader("Pragma", "public");
                    res.setHeader("Cache-Control", "max-age=0");
                    // The body is copied in 8 KB chunks after Content-Length is set from the file
                    // size.
                    try (OutputStream output = res.getOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                    }
                    SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req), file.getName(), new Long(file.length()), null, ServiceDeskUtil.getInstance().getUserId(), "Failed_Contract_XLS_Import", SDPAPIUtil.getClientIP(req), false);
                }
                return null;
            } else if ("importContracts".equals(operation) && (sdautil.isUserPermitted(req, "ModifyContract") || sdautil.isUserPermitted(req, "CreateContract"))) {
                ArrayList<String> selectedColumns = new ArrayList<String>();
                String column = null;
                // Every request parameter name counts as a selected column, so the two control
                // parameters are removed next.
                for (Enumeration e = req.getParameterNames(); e.hasMoreElements(); ) {
                    column = (String) e.nextElement();
                    selectedColumns.add(column);
                }
                // If either name is absent, indexOf gives -1 and remove throws, which lands in the
                // outer catch.
                selectedColumns.remove(selectedColumns.indexOf("operation"));
                selectedColumns.remove(selectedColumns.indexOf("csvfile"));
                String csvfile = req.getParameter("csvfile");
                Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
                // The client-supplied name goes through removeDirectoryTraversalChars before it
                // joins the path.
                String fileName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(csvfile);

                String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments" + File.separator + loggedUserID.toString() + File.separator + "csv" + File.separator + fileName;
                File f1 = new File(filePath);
                if (f1.exists()) {
                    BufferedWriter failedRecordsWithError = null;
                    int rowCount = 0;
                    int columnCount = 0;
                    FileInputStream xlsInputStream = null;
                    WritableWorkbook failedWorkbook = null;
                    try {
                        try {
                            // A file that fails validation sends the user back to the header page
                            // with the validation message.
                            ExcelReader.validateImportFile(new File(filePath));
                        } catch (Exception validationEx) {
                            req.setAttribute("operation_failed", validationEx.getMessage());
                            forward = "parseCSVHeader";
                            if (req.getParameter("forwardTo") != null) {
                                req.setAttribute("forwardTo", "true");
                            }
                            return mapping.findForward(forward);
                        }
                        xlsInputStream = new FileInputStream(filePath);
                        Sheet xlsSheet = xlsParser.getSheet(xlsInputStream);
                        int[] dimensions = getContentDimensions(xlsSheet, MessageFormat.format(bnd.getString("sdp.contract.import.maxRowsColsExceeded"), MAX_CONTRACT_IMPORT_ROWS, MAX_CONTRACT_IMPORT_COLS));
                        rowCount = dimensions[0];
                        columnCount = dimensions[1];
                        // Headers are cut to the content width, so trailing blank header cells are
                        // dropped.
                        ArrayList headers = new ArrayList(xlsParser.getHeaders(xlsSheet).subList(0, columnCount));
                        if (!hasHeader(headers)) {
                            req.setAttribute("operation_failed", bnd.getString("sdp.contract.import.noHeader"));
                            return mapping.findForward("parseCSVHeader");
                        }
                        // Both failure files are named by user id and are overwritten by each new
                        // import.
                        File failedRecords = new File("failedContractsList_" + loggedUserID + ".xls");
                        failedWorkbook = Workbook.createWorkbook(failedRecords);
                        WritableSheet failedSheet = failedWorkbook.createSheet("Failed List", 0);
                        failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedContractsListWithErrors_" + loggedUserID + ".csv")), "UTF8"));
                        String row = null;
                        // The header goes into row 0 of the failed sheet, so failed rows start at
                        // row 1.
                        for (int i = 0; i < headers.size(); i++) {
                            Label label = new Label(i, 0, headers.get(i).toString());
                            failedSheet.addCell(label);
                        }
                        int failedRecord = 0;
                        // From here rowCount counts data rows only: a header plus 3 data rows
                        // gives 4, then 3, and j runs over 1 to 3.
                        rowCount = rowCount - 1;
                        HashMap data = xlsParser.getRowFromSheet(xlsParser.getRowFromSheet(xlsSheet, 0), headers);
                        int failedRows = 0;
                        for (int j = 1; j <= rowCount; j++) {
                            // Each row has its own try, so one bad row is counted and recorded
                            // while the rest still import.
                            try {
                                data = xlsParser.getRowFromSheet(xlsParser.getRowFromSheet(xlsSheet, j), headers);
                                ContractUtil.getInstance().addOrUpdateContract(data, selectedColumns, req, f);
                            } catch (Exception ex) {
                                failedRows++;
                                failedRecord++;
                                ex.printStackTrace();
                                ArrayList failedRow = xlsParser.getRowFromSheet(xlsSheet, j);
                                for (int i = 0; i < columnCount; i++) {
                                    Label label = new Label(i, failedRows, failedRow.get(i).toString());
                                    failedSheet.addCell(label);
                                    if (row != null) {
                                        // Cell values are joined with bare commas and are not
                                        // quoted.
                                        row = row + "," + failedRow.get(i).toString();
                                    } else {
                                        row = failedRow.get(i).toString();
                                    }
                                }
                                if (row != null) {
                                    // Each entry is the failure number, ") " and the exception
                                    // message, then the row on the next line, e.g. "1) message"
                                    // then "a,b,c".
                                    failedRecordsWithError.write(failedRecord + ") " + ex.getMessage() + "\n" + row + "\n");
                                }
                                row = null;
                            }
                        }
                        data = null;
                        failedRecordsWithError.flush();
                        failedWorkbook.write();
                        failedWorkbook.close();
                        // The workbook is closed here and nulled, so the finally block does not
                        // close it twice.
                        failedWorkbook = null;
                        req.setAttribute("toalRecords", new Long(rowCount));
                        // With 10 data rows of which 3 fail, this gives 7 successes.
                        req.setAttribute("successRecords", new Long(rowCount - failedRecord));
                        req.setAttribute("failedRecords", new Long(failedRecord));
                    } catch (Exception e1) {
                        logger.log(Level.SEVERE, message, e1);
                        req.setAttribute("operation_failed", getExceptionMessage(e1, message));
                        forward = "parseCSVHeader";
                        if (req.getParameter("forwardTo") != null) {
                            req.setAttribute("forwardTo", "true");
                        }
                        return mapping.findForward(forward);
                    } finally {
                        closeImportResource(failedWorkbook);
                        closeImportResource(xlsParser.workbook);
                        xlsParser.workbook = null;
                        closeImportResource(xlsInputStream);
                        closeImportResource(failedRecordsWithError);
                    }
                    // The result page is reached only when the try block finished without
                    // returning.
                    forward = "result";
                } else {
                    req.setAttribute("operation_failed", "File not found error");
                    forward = "parseCSVHeader";
                    if (req.getParameter("forwardTo") != null) {
                        req.setAttribute("forwardTo", "true");
                    }
                }
            } else if ("importContractWizard1".equals(operation) && (sdautil.isUserPermitted(req, "ModifyContract") || sdautil.isUserPermitted(req, "CreateContract"))) {
                forward = operation;
            } else if ("parseCSVHeader".equals(operation) && (sdautil.isUserPermitted(req, "ModifyContract") || sdautil.isUserPermitted(req, "CreateContract"))) {
                String fileName = "";
                String filePath = "";
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                // Without an upload, fileName and filePath stay empty and the validation below
                // runs on that empty path.
                if (req.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                    ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
                    // Only the first uploaded item is used.
                    UploadedFileItem uploadedFileItem = fileList.get(0);
                    if (uploadedFileItem.getException() != null) {
                        String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
                        req.setAttribute("operation_failed", str);
                        return mapping.findForward(operation);
                    } else {
                        fileName = uploadedFileItem.getFileName();
                        filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments" + File.separator + userId + File.separator + "csv" + File.separator;
                        new File(filePath).mkdirs();
                        AttachmentUtil.getInstance();
                        // The name returned here, not the uploaded name, is the one saved and
                        // passed on.
                        fileName = AttachmentUtil.checkAndUpdateFileName(filePath, fileName);
                        try {
                            FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));
                            SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req), fileName, uploadedFileItem.getFileSize(), filePath, ServiceDeskUtil.getInstance().getUserId(), "Contract_XLS_Import", SDPAPIUtil.getClientIP(req), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            req.setAttribute("operation_failed", bnd.getString("sdp.common.file.notmoved"));
                            return mapping.findForward(operation);
                        }
                        // importContracts later reads this name back from the csvfile parameter.
                        req.setAttribute("csvfile", fileName);
                    }
                }
                FileInputStream fis = null;
                try {
                    try {
                        ExcelReader.validateImportFile(new File(filePath, fileName));
                    } catch (Exception validationEx) {
                        req.setAttribute("operation_failed", validationEx.getMessage());
                        forward = operation;
                        if (req.getParameter("forwardTo") != null) {
                            req.setAttribute("forwardTo", "true");
                        }
                        return mapping.findForward(forward);
                    }
                    fis = new FileInputStream(new File(filePath, fileName));
                    Sheet xlsSheet = xlsParser.getSheet(fis);
                    // The same limits apply at this step, so an oversized sheet is rejected before
                    // columns are chosen.
                    int[] dimensions = getContentDimensions(xlsSheet, MessageFormat.format(bnd.getString("sdp.contract.import.maxRowsColsExceeded"), MAX_CONTRACT_IMPORT_ROWS, MAX_CONTRACT_IMPORT_COLS));
                    int columnCount = dimensions[1];
                    ArrayList headers = new ArrayList(xlsParser.getHeaders(xlsSheet).subList(0, columnCount));
                    req.setAttribute("headers", headers);
                    // Headers are still set when all are blank, alongside the error.
                    if (!hasHeader(headers)) {
                        req.setAttribute("operation_failed", bnd.getString("sdp.contract.import.noHeader"));
                    }
                } catch (Exception e) {
                    String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
                    logger.log(Level.SEVERE, str, e);
                    req.setAttribute("operation_failed", getExceptionMessage(e, str));
                } finally {
                    closeImportResource(xlsParser.workbook);
                    xlsParser.workbook = null;
                    closeImportResource(fis);
                }
                if (req.getParameter("forwardTo") != null) {
                    req.setAttribute("forwardTo", "true");
                }
                forward = operation;
            } else {
                // An unknown operation, or a lack of both permissions, leads to the AuthError
                // forward.
                forward = "AuthError";
            }
        } catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, import contract.");
            logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(req, message, true);
        }

        return mapping.findForward(forward);
    }

    /**
     * Finds the bounds of the content cells, meaning non-blank cells and formula cells even when
     * blank. Content at row index 4, column index 2 gives {5, 3}. It throws the given message as
     * soon as one content cell lies past a limit, e.g. content at row index 2501 gives 2502 >
     * 2501. Blank cells beyond the limits are ignored. A blank sheet gives {0, 0}, which leaves an
     * empty header list and the noHeader message.
     */
    private static int[] getContentDimensions(Sheet sheet, String failureMessage) throws Exception {
        int rowCount = 0;
        int columnCount = 0;
        for (int rowIndex = 0; rowIndex < sheet.getRows(); rowIndex++) {
            Cell[] cells = sheet.getRow(rowIndex);
            for (int columnIndex = 0; columnIndex < cells.length; columnIndex++) {
                if (cells[columnIndex] instanceof FormulaCell || !cells[columnIndex].getContents().trim().isEmpty()) {
                    rowCount = rowIndex + 1;
                    columnCount = Math.max(columnCount, columnIndex + 1);
                    if (rowCount > MAX_CONTRACT_IMPORT_ROWS || columnCount > MAX_CONTRACT_IMPORT_COLS) {
                        throw new Exception(failureMessage);
                    }
                }
            }
        }
        return new int[] {rowCount, columnCount};
    }

    /**
     * A null or whitespace-only message falls back to the given text.
     */
    private static String getExceptionMessage(Exception exception, String fallbackMessage) {
        String exceptionMessage = exception.getMessage();
        return exceptionMessage == null || exceptionMessage.trim().isEmpty() ? fallbackMessage : exceptionMessage;
    }

    /**
     * Returns true if at least one header has non-blank text; an empty list returns false.
     */
    private static boolean hasHeader(ArrayList headers) {
        for (Object header : headers) {
            if (!header.toString().trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes a value by its type; null matches no case and does nothing.
     */
    private void closeImportResource(Object resource) {
        try {
            if (resource instanceof WritableWorkbook) {
                ((WritableWorkbook) resource).close();
            } else if (resource instanceof Workbook) {
                ((Workbook) resource).close();
            } else if (resource instanceof Closeable) {
                ((Closeable) resource).close();
            }
        } catch (Exception cleanupEx) {
            // Close errors are only logged, so cleanup never replaces the outcome of the import.
            logger.log(Level.WARNING, "Unable to close contract import resource", cleanupEx);
        }
    }
}
