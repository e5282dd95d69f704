/*
 * Renders cells and headers of an asset auto-assign list view. For the User column, renderCell
 * replaces the default cell with a link that shows the allocated or suggested user. Its click
 * handler swaps the link for a text input, a hidden user-id field and an autocomplete div, all
 * keyed by the row's workstation id. For the SuggestedDept column it shows the actual or suggested
 * department. Row text is entity-escaped by escapeHtml before it is embedded, and renderHeader
 * adds an info tooltip icon to the User header and blanks headers marked not visible.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AutoAssignTransformer extends SDDefaultTransformer{
	private static Logger logger = Logger.getLogger(AutoAssignTransformer.class.getName());
	private DataObject wsDO;
	private DataObject assetDO;
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// When the property name is null, the column alias from the column configuration decides
		// which branch below runs.
		String propName=tableContext.getPropertyName();
        		if(propName==null){
                 		propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
        		}
		// The default rendering runs first; the User and SuggestedDept branches then overwrite its
		// VALUE attribute, while every other column keeps it.
		super.renderCell(tableContext);
		// The CSP nonce of the current request is written onto each generated element that carries
		// an inline event handler.
		String sdpNonce=com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
		if("User".equals(propName)){
			// Every element id is suffixed with the workstation id, e.g. 42 gives wrapperDiv_42
			// and userName_42, so each row's elements are distinct and the client handlers, which
			// are passed the same id, can find them.
			String wsId = ""+tableContext.getAssociatedPropertyValue("WORKSTATIONID");
			String wrapperId="wrapperDiv_"+wsId;
			String userStrId="userText_"+wsId;
			String textWrapperId="userTextWrapper_"+wsId;
			String userTextId="userName_"+wsId;
			String hiddenId="userId_"+wsId;
			String deptId="deptId_"+wsId;
			String divId="user_div_"+wsId;
			String value ="";
			// An allocated user takes precedence over a suggested one; with neither, value stays
			// empty and the link shows &nbsp;.
			if(tableContext.getAssociatedPropertyValue("AllocatedTo")!=null){
				value=(String)tableContext.getAssociatedPropertyValue("User");
			}else if(tableContext.getAssociatedPropertyValue("SuggestedTo")!=null){
				value=(String)tableContext.getAssociatedPropertyValue("SuggestedUser");
			}
			value=escapeHtml(value);

			
			String dispValue="";
			dispValue+=" <div id=\""+wrapperId+"\" > ";
			dispValue+=" <div id=\""+userStrId+"\" style=\"display: block;\" class=\"editAutoAssign\" > ";
			dispValue+=" <a href=\"/\" nonce="+sdpNonce+" data-name=\"user-auto-assign\" data-event=\"click\" data-handler=\"javascript:showTextFieldHideString('"+wsId+"');\" rel=\"noopener\">";
			// An empty name renders &nbsp; so the link is not empty.
			if(value!=null && !"".equals(value)){
				dispValue+=value;
			}else{
				dispValue+="&nbsp;";
			}
			dispValue+=" <span class=\"cspr edit-modern1 icon-md\"> ";
			dispValue+=" </a> ";
			dispValue+=" </div> ";
			dispValue+=" <div id=\""+textWrapperId+"\" style=\"display: none;\"> ";
			dispValue+=" <input ";
			dispValue+=" type=\"text\" ";
			dispValue+=" id=\""+userTextId+"\" ";
			dispValue+=" name=\""+userTextId+"\" ";
			dispValue+=" value=\""+value+"\" ";
			dispValue+=" class=\"sdp-form-input form-control-auto\" " ;
			dispValue+=" style=\"width:90%\" ";
			dispValue+=" nonce= "+sdpNonce+" data-name=\"user-auto-assign-blur\" data-event=\"blur\" data-handler=\"javascript:fillUserDetailsForAutoAssign('"+wsId+"')\" ";
			dispValue+=" /> ";

			dispValue+=" <input ";
			dispValue+=" type=\"hidden\" ";
			dispValue+=" id=\""+hiddenId+"\" ";
			dispValue+=" name=\""+hiddenId+"\" ";
			// The hidden field carries the row's user id, or an empty string when the row has
			// none.
			String userId="";
			if(tableContext.getAssociatedPropertyValue("userId")!=null){
				userId = ""+tableContext.getAssociatedPropertyValue("userId");
			}
			dispValue+=" value=\""+userId+"\" ";
			dispValue+=" /> ";
			
			dispValue+=" <div ";
			dispValue+=" id=\""+divId+"\" ";
			dispValue+=" class=\"autocomplete\" ";
			dispValue+=" ></div> ";
			dispValue+=" </div> ";
			dispValue+=" </div> ";
			tableContext.getRenderedAttributes().put("VALUE",dispValue);
		

		}else if("SuggestedDept".equals(propName)){
			String wsId = ""+tableContext.getAssociatedPropertyValue("WORKSTATIONID");
			String deptId="deptId_"+wsId;
			// Defaults to &nbsp; when neither department is present. An actual Department wins
			// over a suggested one.
			String value = "&nbsp;";
			if(tableContext.getAssociatedPropertyValue("Department")!=null){
				value = escapeHtml((String)tableContext.getAssociatedPropertyValue("Department"));
			}else if(tableContext.getAssociatedPropertyValue("SuggestedDept")!=null){
				value = escapeHtml((String)tableContext.getAssociatedPropertyValue("SuggestedDept"));
			}

			// The div id userDept_<wsId> lets client code address this row's department cell.
			String dispValue = "<div id=\"userDept_"+wsId+"\">";
			dispValue+=value;
			dispValue+="</div>";
	
			tableContext.getRenderedAttributes().put("VALUE",dispValue);
		}
	}
	/**
	 * Null in, null out. Replaces & < > " ' with entities, e.g. O'Neil & Co becomes O&#39;Neil
	 * &amp; Co. Input that is already escaped gets escaped again: "&amp;" becomes "&amp;amp;".
	 */
	private static String escapeHtml(String text) {
		if(text==null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(int i=0;i<text.length();i++){
			char c = text.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	@Override
	public void renderHeader(TransformerContext transCtx) {
		// The header VALUE is rebuilt from the display name after the default header rendering has
		// run.
		super.renderHeader(transCtx);
		// Failures are logged at INFO rather than thrown, so the list view keeps rendering with
		// whatever the header already holds.
		try{
			HashMap renAttr = transCtx.getRenderedAttributes();
			DataObject colDO = transCtx.getColumnConfiguration();
			String propName=transCtx.getPropertyName();
			if(propName==null){
				propName = (String)colDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
			}
			HttpServletRequest req = transCtx.getViewContext().getRequest();
			String dispName = transCtx.getDisplayName();
			if("User".equals(propName)){
				// The tooltip text is an i18n string, placed in a title attribute on an icon
				// appended to the header text.
				dispName=dispName+"<span class=\"cspr info icon-sm p1 ml8\" title=\""+SDPAPIUtil.getI18NString("sdp.inventory.asset.autoassign.suggested.user.info")+"\" rel=\"uitip\"></span>";
			}
			try{
				((DefaultTransformerContext)transCtx).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(req).getString(dispName));
			}catch(Exception ex){
				if(!"&nbsp;".equals(dispName)){

				}
			}
			// VALUE gets dispName itself, including any icon markup; the localized name from the
			// resource bundle goes only to the context's display name.
			renAttr.put("VALUE", dispName);
			// When ISHEADERVISIBLE is false the header text is replaced by a 16 by 1 pixel spacer
			// image.
			boolean isHeaderVisible= (boolean) colDO.getFirstValue("ACColumnConfiguration","ISHEADERVISIBLE");
			if(!isHeaderVisible){
				renAttr.put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
			}
		}catch(Exception ex){
			logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}",ex.getMessage());
		}
	}
}
