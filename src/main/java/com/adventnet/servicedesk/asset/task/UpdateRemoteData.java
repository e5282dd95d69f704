/*
 * Scheduled task that, depending on a GlobalConfig flag, either exports device data and sends it
 * to a central server, or imports the data files the central server has received. executeTask
 * reads the configuration under the default helpdesk and then picks a path. On the central path,
 * each Received CentralDataInfo row is imported under its own helpdesk, and its status is updated.
 * The method then calls itself until no Received rows remain. The thread's original helpdesk id is
 * put back at the end.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UpdateRemoteData implements Task
{
	private Logger logger = Logger.getLogger(UpdateRemoteData.class.getName());
	@Override
	public void executeTask(TaskContext context)
	{
		logger.log(Level.INFO,"Executing UpdateRemoteData in thread : {0}", Thread.currentThread().getName());
		// These defaults apply when rows are missing. Any value other than "true" counts as the
		// central server, so with no IsRemoteServer row the task processes received data.
		String isRemoteServer = "false";
		String remoteDataSchedule = "disabled";
		// Kept so the finally block can restore the caller's helpdesk after switching to the
		// default one.
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		try
		{
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			// The query matches the IsRemoteServer row with any parameter, or the
			// RemoteDataSchedule row whose PARAMETER is STATUS.
			Criteria criteria = new Criteria(new Column("GlobalConfig", "CATEGORY"),"IsRemoteServer",0);
			Criteria criteria2 = new Criteria(new Column("GlobalConfig", "CATEGORY"),"RemoteDataSchedule",0);
			criteria2 = criteria2.and(new Criteria(new Column("GlobalConfig", "PARAMETER"),"STATUS",0));
			criteria = criteria.or(criteria2);
			DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
			if(gcDO.containsTable("GlobalConfig")){
				Iterator globalConfigRows = gcDO.getRows("GlobalConfig");
				while(globalConfigRows.hasNext()){
					Row gcRow = (Row) globalConfigRows.next();
					String category = (String)gcRow.get("CATEGORY");
					String paramvalue = (String)gcRow.get("PARAMVALUE");
					// Given that query, any other row is the schedule STATUS row. If several rows
					// match, the last one read wins.
					if(category.equals("IsRemoteServer"))
					{
						isRemoteServer = paramvalue;
					}
					else
					{
						remoteDataSchedule = paramvalue;
					}
				}
			}

			// A remote server whose schedule is not "enabled" does nothing.
			if(isRemoteServer.equals("true"))
			{
				if(remoteDataSchedule.equals("enabled"))
				{
					pushDataToCentralServer();
				}
			}
			else
			{
				ScanUtil.isRemoteDataProcessing = true;
				processReceivedDataInCentralServer();
				ScanUtil.isRemoteDataProcessing = false;
			}
		}
		catch (Exception e)
		{
			// The message follows the flag as read so far, so a failure during the config query
			// keeps "false" and logs the central-server message.
			if(isRemoteServer.equals("true"))
			{
				logger.log(Level.SEVERE, "Exception while exporting and pushing data to central server.", e);
			}
			else
			{
				logger.log(Level.SEVERE, "Exception while processing data in the central server.", e);
			}
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
		}
	}
	private void pushDataToCentralServer() throws Exception
	{
		logger.log(Level.INFO,"Exporting and pushing data to central server started.");
		// The exported file name is handed straight to sendDataToServer. The JSON parameters mark
		// the schedule as the source.
		String fileName = ExportImportUtil.getInstance().exportDevices();
		JSONObject paramMap = new JSONObject();
		paramMap.put("user_agent", "Updated via UpdateRemoteData schedule");
		paramMap.put("ip_address", "localhost");
		ExportImportUtil.getInstance().sendDataToServer(fileName,true, 1,paramMap);
	}
	private void processReceivedDataInCentralServer() throws Exception{
		logger.log(Level.INFO,"Processing Imported data to central server started.");
		// Only Received rows are picked. Each processed row moves to Imported, Partially Imported
		// or Import Failed, which lets the recursion end.
		Criteria criteria = new Criteria(new Column("CentralDataInfo", "IMPORTSTATUS"),"Received",0);
		DataObject cdsDO = DataAccessUtil.getInstance().get("CentralDataInfo",criteria);
		if(cdsDO.containsTable("CentralDataInfo")){
			// DATA holds a file name inside this directory.
			String exportDir = SDDataManager.getInstance().getRootDir() + "remotedata";
			Iterator cdsRows = cdsDO.getRows("CentralDataInfo");
			while(cdsRows.hasNext()){
				Row cdsRow = (Row) cdsRows.next();
				String data = (String)cdsRow.get("DATA");
				String site = null;
				Long siteId = (Long)cdsRow.get("SITEID");
				Long portalId = (Long)cdsRow.get("HELPDESKID");
				// A row without a helpdesk uses the default one. A null SITEID passes a null site
				// to importDevices.
				if(portalId == null) {
					portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
				}
				if(siteId != null) {
					site = siteId.toString();
				}
				try
				{
					MDHThreadLocal.loadHelpdeskDetails(portalId);
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					String failedMessage = ExportImportUtil.getInstance().importDevices(exportDir + File.separator + data,site);
					// An empty result means every device was imported. Otherwise the failure text
					// is HTML-encoded into the {0} placeholder of the product-specific message.
					if(!"".equals(failedMessage))
					{
						String partialFailedMessage = "";
						if(ServiceDeskUtil.getInstance().isAssetBuild())
						{
							partialFailedMessage = bnd.getString("ae.scan.ditrbutedScan.partialImportMessage");
						}
						else
						{
							partialFailedMessage = bnd.getString("sdp.scan.ditrbutedScan.partialImportMessage");
						}
						partialFailedMessage = partialFailedMessage.replace("{0}", XSSEncoder.getInstance().encodeHTML(failedMessage));
						ExportImportUtil.getInstance().updateCentralDataStatus(cdsRow, "Partially Imported", partialFailedMessage);
					}
					else
					{
						ExportImportUtil.getInstance().updateCentralDataStatus(cdsRow, "Imported", "");
					}
				}
				catch(Exception e){
					// A failed import renames the file and stores the exception message as the
					// status detail.
					renameFailedRemoteData(data);
					ExportImportUtil.getInstance().updateCentralDataStatus(cdsRow,"Import Failed",e.getMessage());
					e.printStackTrace();
				}
				finally
				{
					// Clears the per-row helpdesk context before the next row. executeTask's
					// finally later restores the original id.
					MDHThreadLocal.remove();
				}
			}
			// Repeat until no data is left in the received state
			processReceivedDataInCentralServer();
		}
	}
	
	private void renameFailedRemoteData(String zipFile) throws Exception{
		// Traversal characters are stripped before the name is joined to the directory path.
		zipFile = SecurityUtil.getInstance().removeDirectoryTraversalChars(zipFile);
		String exportDire = SDDataManager.getInstance().getRootDir() + "remotedata";
		// For example, "site1.zip" gives "site1" and a new name of "site1_failed.zip". A name
		// without ".zip" is kept whole. If renameTo fails, only the log line is skipped.
		String name = zipFile.split("\\.zip")[0];
		File oldFile = new File(exportDire + File.separator + zipFile);
		File newFile = new File(exportDire + File.separator + name + "_failed.zip");
		if(oldFile.renameTo(newFile)){
			logger.log(Level.INFO, "File name renamed successfully");
		}
	}
	
	/**
	 * Empty, so a running import cannot be stopped through this method.
	 */
	@Override
	public void stopTask() {
	}

}
