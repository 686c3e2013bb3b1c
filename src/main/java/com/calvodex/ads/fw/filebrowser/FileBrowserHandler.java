/*
 * Lists the entries of one folder, either on a remote Windows host over SMB or on the local file
 * system, and returns them in a JSON status object. getFolders first tries jcifs with NTLM
 * credentials; when jcifs raises SmbException, it retries the same location with SMBJ and turns
 * any failure into a message key. getLocalFolders walks either the local roots or one directory,
 * and can replace drive letters with display names. Both methods number their entries from 1 and
 * log errors instead of throwing, returning the prefilled failure status.
 */
package com.calvodex.ads.fw.filebrowser;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.util.transport.TransportException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileBrowserHandler {
    private static Logger logger = Logger.getLogger("ADSLogger");
	public static JSONObject  getFolders(String deviceName, String urlToSearch,Boolean needFile, String adminUserName, String adminPassword){
		JSONObject status = new JSONObject();
		try{
			JSONArray filesObtainedList = new JSONArray();
			// Prefilled as a denial, so any exception that escapes before a listing finishes
			// returns this. isSuccess turns false only when a listing succeeds but is empty.
			status.put("accessDenied", true);
			status.put("errorMessage", "ads.filebrowser.text.access_denied");
			status.put("isSuccess", true);
			status.put("filesInFolder", filesObtainedList);
			String domain = "";
			if(adminUserName!=null && !adminUserName.equalsIgnoreCase("-")){
				String[] domainuserName = adminUserName.split("\\\\");
				domain=domainuserName[0];
				adminUserName=domainuserName[1];
			}
			if(domain.isEmpty()){
				domain = deviceName;
			}
			String url = "smb://";
			if(!urlToSearch.endsWith("/")){
				url += deviceName+urlToSearch.replace(":", "$")+ "/";
			}else{
				url += deviceName+urlToSearch.replace(":", "$");
			}
			if(urlToSearch.contains("smb://")){
				url = urlToSearch;
			}
			try{
				int fCount=1;
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, adminUserName, adminPassword);
				SmbFile dirFolder = new SmbFile(url,auth);
				if(dirFolder==null){
					return null;
				}
				if(dirFolder.toString()==null){
					return null;
				}
				// When jcifs cannot reach or read the folder, listFiles throws SmbException, which
				// sends control to the SMBJ retry below.
				for (SmbFile fileEntry:dirFolder.listFiles()) {
					if(fileEntry.isDirectory()){
						JSONObject fileObtained = new JSONObject();
						fileObtained.put("folderId", fCount);
						fileObtained.put("folderName", fileEntry.getName());
						fileObtained.put("folderPath", fileEntry.getPath());
						fileObtained.put("folderUncPath", fileEntry.getUncPath());
						fileObtained.put("folderDir", true);
						filesObtainedList.put(fileObtained);
						fCount++;
					}else{
						if(needFile){
							JSONObject fileObtained = new JSONObject();
							fileObtained.put("folderId", fCount);
							fileObtained.put("folderName", fileEntry.getName());
							fileObtained.put("folderPath", fileEntry.getPath());
							fileObtained.put("folderUncPath", fileEntry.getUncPath());
							fileObtained.put("folderDir", false);
							filesObtainedList.put(fileObtained);
							fCount++;
						}
					}
				}
				// If fCount is still 1, nothing was added, so the folder is reported as readable
				// but with isSuccess false.
				if(fCount==1){
					status.put("isSuccess", false);
				}
				status.put("filesInFolder", filesObtainedList);
				status.put("accessDenied", false);
				status.put("errorMessage", "");
			}catch(SmbException ex){
				// Fall back to SMBJ when jcifs cannot list the share
				try(SMBClient client = new SMBClient()){
					int fCount=1;
					url=url.replace("smb://", "");
					url=url.replace("/", "\\");
					String[] urlArr = ("\\\\" + url).split("\\\\");
					String folderPath = String.join("\\", Arrays.copyOfRange(urlArr, Math.min(4, urlArr.length), urlArr.length));
					Connection connection = client.connect(urlArr[2]);
					AuthenticationContext ac = new AuthenticationContext(adminUserName, adminPassword.toCharArray(), domain);
					Session session = connection.authenticate(ac);
					DiskShare share = (DiskShare) session.connectShare(urlArr[3]);
					// SMBJ listings include the . and .. entries, so these are skipped to keep
					// only real children.
					for (FileIdBothDirectoryInformation fileEntry : share.list(folderPath)) {
						if (fileEntry.getFileName().equals(".") || fileEntry.getFileName().equals("..")) {
							continue;
						}
						// Each entry is opened for reading only to get its path and UNC path. If
						// an entry cannot be opened, the exception ends the whole SMBJ listing.
						DiskEntry diskEntry = share.open(folderPath.isEmpty() ? fileEntry.getFileName() : folderPath + "\\" + fileEntry.getFileName(), EnumSet.of(AccessMask.GENERIC_READ),
								null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
						if (EnumWithValue.EnumUtils.isSet(fileEntry.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
							JSONObject fileObtained = new JSONObject();
							fileObtained.put("folderId", fCount);
							fileObtained.put("folderName", fileEntry.getFileName());
							fileObtained.put("folderPath", diskEntry.getPath());
							fileObtained.put("folderUncPath", diskEntry.getUncPath());
							fileObtained.put("folderDir", true);
							filesObtainedList.put(fileObtained);
							fCount++;
						}else{
							if(needFile){
								JSONObject fileObtained = new JSONObject();
								fileObtained.put("folderId", fCount);
								fileObtained.put("folderName", fileEntry.getFileName());
								fileObtained.put("folderPath", diskEntry.getPath());
								fileObtained.put("folderUncPath", diskEntry.getUncPath());
								fileObtained.put("folderDir", false);
								filesObtainedList.put(fileObtained);
								fCount++;
							}
						}
						diskEntry.close();
					}
					if(fCount==1){
						status.put("isSuccess", false);
					}
					status.put("filesInFolder", filesObtainedList);
					status.put("accessDenied", false);
					status.put("errorMessage", "");
				}catch(Exception e){
                    // String.valueOf turns a null message into "null", so the contains checks
                    // below cannot throw.
                    String message = String.valueOf(e.getMessage());
                    if(message.contains("STATUS_ACCESS_DENIED")){
                        status.put("errorMessage", "ads.filebrowser.text.access_denied");
                    }else if(message.contains("STATUS_INVALID_SMB")){
                        status.put("errorMessage", "ads.filebrowser.text.no_host_found");
                    }else if(message.contains("STATUS_INVALID_DEVICE_REQUEST")){
                        status.put("errorMessage", "ads.filebrowser.text.host_unreachable");
                    }
					// Returns as soon as an SMBJ status was recognised. The code falls through
					// only when none matched, which leaves the prefilled key. In that case the
					// earlier jcifs failure is classified instead.
					if(!status.getString("errorMessage").equals("ads.filebrowser.text.access_denied") || message.contains("STATUS_ACCESS_DENIED")){
                        return status;
                    }
					// The jcifs exception's root cause picks the key. No cause, or an unlisted
					// one, gives access_denied. An unknown host gives no_host_found, and a
					// transport failure gives host_unreachable.
					Throwable rootCause = ex.getRootCause();
					 try{
                         if(rootCause == null) {
                             status.put("errorMessage", "ads.filebrowser.text.access_denied");
                         }else if (rootCause instanceof UnknownHostException) {
                             status.put("errorMessage", "ads.filebrowser.text.no_host_found");
                         } else if (rootCause instanceof TransportException) {
                             status.put("errorMessage", "ads.filebrowser.text.host_unreachable");
                         } else{
                             status.put("errorMessage", "ads.filebrowser.text.access_denied");
                         }
					 }catch (Exception exception) {
                         logger.log(Level.INFO, "Exception while obtaining files and folders in FileBrowserHandler : getFolders() : " + exception.toString());
                     }
				}
			}
		}catch(Exception ex){
            logger.log(Level.INFO, "Exception while obtaining files and folders in FileBrowserHandler : getFolders() : " + ex.toString());
		}
		return status;
	}
	
	/**
	 * When urlToSearch is empty, this lists the file-system roots; otherwise it lists the entries
	 * under urlToSearch. Each drivesList item carries a value such as C: and a displayName, which
	 * are used to filter roots and relabel drive letters.
	 */
	public static JSONObject getLocalFolders(String urlToSearch,Boolean needFile, JSONArray drivesList){
		JSONObject status = new JSONObject();
		JSONArray filesObtainedList = new JSONArray();
		try{
			// Any exception below leaves this denial in place, with isSuccess false.
			status.put("isSuccess", false);
			status.put("accessDenied", true);
			status.put("filesInFolder", filesObtainedList);
			status.put("errorMessage", "ads.filebrowser.text.access_denied");
			int fCount = 1;
			Map<String,String> drivesWithNames = new HashMap<String,String>();
			JSONObject fileObtained = null;
			if(drivesList!= null){
				for(int i=0;i<drivesList.length();i++){
					String eachDrive = ((JSONObject)drivesList.get(i)).get("value").toString();
					String displayName = ((JSONObject)drivesList.get(i)).get("displayName").toString();
					drivesWithNames.put( eachDrive, displayName);
				}
			}
			if(urlToSearch.isEmpty()){
				File[] rootDrives = File.listRoots();
				for(File drive : rootDrives){
					String drivePath = drive.toString();
					// Drops the trailing separator, e.g. the root C:\ gives C:.
					String folderName = drivePath.substring(0, drivePath.length()-1);
					boolean isExists = true;
					// A root is kept only if it matches some drivesList value, ignoring case. If
					// drivesList is null or empty, the loop never runs and every root is kept.
					for(int i=0;drivesList!=null && i<drivesList.length();i++){
						String eachDrive = ((JSONObject)drivesList.get(i)).get("value").toString();
						if(folderName.equalsIgnoreCase(eachDrive)){
							isExists=true;
							break;
						}else{
							isExists=false;
						}
					}
					if(isExists){
						fileObtained = new JSONObject();
						fileObtained.put("folderId", fCount);
						fileObtained.put("folderPath", drivePath);
						if(drivesWithNames.size()==0){
							fileObtained.put("folderName", folderName);
							fileObtained.put("folderUncPath", drivePath);
						}else if( drivesWithNames.size() > 0){
							// This lookup is exact-case. For example, with the display name Data,
							// C: gets folderName Data and folderUncPath Data\.
							String replaceDriveName = drivesWithNames.get(folderName);
							if( replaceDriveName != null ){
								fileObtained.put("folderName", folderName.replace(folderName,
										replaceDriveName));
								fileObtained.put("folderUncPath", drivePath.replace(folderName,
										replaceDriveName));
							}else{
								fileObtained.put("folderName", folderName);
								fileObtained.put("folderUncPath", drivePath);
							}
						}
						fileObtained.put("folderDir", true);
						filesObtainedList.put(fileObtained);
						fCount++;
					}
				}
			}else{
				File filesInDirectory = new File(urlToSearch);
				// listFiles returns null when the path is not a readable directory. The loop then
				// throws, and the prefilled denial is returned.
				for(File file: filesInDirectory.listFiles()){
					String folderUncPath = file.getAbsolutePath();
					if(drivesWithNames.size() > 0){
						// The first two characters are the drive key, e.g. C:\dir gives C:. Every
						// occurrence of that key in the path is then replaced with the display
						// name.
						String driveLetter = folderUncPath.substring(0, 2);
						String replaceDriveName = drivesWithNames.get(driveLetter);
						if(replaceDriveName != null){
							folderUncPath = folderUncPath.replace(driveLetter, replaceDriveName);
						}
					}
					// Without needFile, only directories are listed. With needFile, every entry is
					// listed, and folderDir records whether it is a directory.
					if(!needFile){
						if(file.isDirectory()){
							fileObtained = new JSONObject();
							fileObtained.put("folderId", fCount);
							fileObtained.put("folderPath", file.getAbsolutePath());
							fileObtained.put("folderName", file.getName());
							fileObtained.put("folderUncPath", folderUncPath);
							fileObtained.put("folderDir", true);
							filesObtainedList.put(fileObtained);
							fCount++;
						}
					}else{
						fileObtained = new JSONObject();
						fileObtained.put("folderId", fCount);
						fileObtained.put("folderPath", file.getAbsolutePath());
						fileObtained.put("folderName", file.getName());
						fileObtained.put("folderUncPath", folderUncPath);
						fileObtained.put("folderDir", file.isDirectory());
						filesObtainedList.put(fileObtained);
						fCount++;
					}
				}
			}
			// Reached only after a complete listing. An empty result clears the denial but sets
			// isSuccess false.
			status.put("isSuccess", true);
			if(fCount==1){
				status.put("isSuccess", false);
			}
			status.put("filesInFolder", filesObtainedList);
			status.put("accessDenied", false);
			status.put("errorMessage", "");
		}catch(Exception ex){
            logger.log(Level.INFO, "Exception while obtaining files and folders in FileBrowserHandler : getLocalFolders() : " + ex.toString());
		}
		return status;		
	}
	
}
