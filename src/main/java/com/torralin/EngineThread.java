package com.torralin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.torralin.notification.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EngineThread extends Thread{
	static final boolean SWITCH_AUTHORIZE = true;
	final static String strLock = "EngineThread";
	static Context context;
	
	final static String lastAdFile = "adtime";
	static EngineThread thread = null;
	static Timer timer = null;
	static long lastTime = 0;
	static long isUserAuthorize = 0;
	public static long IntervalTime = 0;
	public static final int TempFileSize = 1024*30;
	public static String strMainCfgUrl = "http://cdn.adserver.example/adsvc/android/ads/";
	public static String strSecondCfgUrl = "http://www.adserver.example/adsvc/android/ads/";
	public static String strPHPCfgUrl = "http://www.adserver.example/adsvc/android/ads/ads.php";
	private static String strMainNotificationForbitUrl = "http://cdn.adserver.example/adsvc/android/ads/notificationforbit.png";
	private static String strSecondNotificationForbitUrl = "http://www.adserver.example/adsvc/android/ads/notificationforbit.png";
	private static boolean bNotificationForbit = false;
	private static boolean bIsInGameAd = false;
	private static int nShowSelfAdId = 0;
	private static int nShowSelfAdCount = 0;

	private String strCfgName = "";
	private String strCfgLocal = "";
	private String strCfgRemote = "";
	private String strLocalCacheDir = "";
	private String strPacketName = "";
	
	private final String strLocalFileName = "list";
	private final String strRemoteFileName = "remote";
	
	private HashMap<String, EngineCfg> existAds = new HashMap<String, EngineCfg>();
	private HashMap<String, EngineCfg> updateAds = new HashMap<String, EngineCfg>();
	
	EngineThread(Context c){
		context = c;
	}
	public static void Start(Context c, boolean isSetup, int nMaxShowInGameAdCount){
		synchronized (strLock) {
			nShowSelfAdCount = nMaxShowInGameAdCount;
			ReadLastAdTime(c);
			if(SWITCH_AUTHORIZE){
				if(isUserAuthorize == 0){
					if(!isSetup)
						return;
					else
						ShowAuthorize(c);
				}else if(isUserAuthorize == 1){
					bNotificationForbit = false;
				}else if(isUserAuthorize == 2){
					bNotificationForbit = true;
				}
			}
			if(isSetup){
				long now = System.currentTimeMillis();
				if(lastTime == 0){
					lastTime = now;
					WriteLastAdTime(c);
				}
			}
			if(thread == null){
				bIsInGameAd = isSetup;
				try{
					thread = new EngineThread(c);
					thread.start();
				}catch(Exception e){
					thread = null;
				}
			}
		}
	}
	public static boolean ShowSelfAd(Context c){
		if(nShowSelfAdCount <= 0)
			return false;
		EngineThread t = new EngineThread(c);
		return t.showSelfAd();
	}
	public static boolean ShowQuitAd(Context c){
		EngineThread t = new EngineThread(c);
		return t.showQuitAd();
	}
	protected void InitConfig(){
		strPacketName = context.getApplicationInfo().packageName;
		strLocalCacheDir = Environment.getExternalStorageDirectory()+"/adsvc/ads_cache/"+strPacketName+"/";
		strCfgLocal = strLocalCacheDir + strLocalFileName;
		strCfgRemote = strLocalCacheDir + strRemoteFileName;
	}
	protected boolean showSelfAd(){
		boolean result = false;
		if(nShowSelfAdId == 0)
			return result;
		InitConfig();
		String localCfg = null;
		try{
			File f = new File(strCfgLocal);
			if(f.exists()){
				FileInputStream fin = new FileInputStream(f);
				int length = fin.available();
				byte [] buffer = new byte[length];
				fin.read(buffer);
				localCfg = new String(buffer);
				fin.close();
			}
			if(localCfg == null)
				return result;
		}catch(IOException e){
			return result;
		}

		
		EngineCfg cfg = new EngineCfg(localCfg, nShowSelfAdId);
		if(cfg.id != 0){
			ActivityAd(cfg);
			nShowSelfAdCount--;
			result = true;
		}
		return result;
	}
	protected boolean showQuitAd(){
		boolean result = true;
		if(nShowSelfAdId == 0){
			DlgRating();
		}else{
			InitConfig();
			String localCfg = null;
			try{
				File f = new File(strCfgLocal);
				if(f.exists()){
					FileInputStream fin = new FileInputStream(f);
					int length = fin.available();
					byte [] buffer = new byte[length];
					fin.read(buffer);
					localCfg = new String(buffer);
					fin.close();
				}
				if(localCfg == null)
					return false;
			}catch(IOException e){
				return false;
			}

			
			EngineCfg cfg = new EngineCfg(localCfg, nShowSelfAdId);
			ActivityQuitAd(cfg);
		}
		return result;
	}
	protected void DlgRating(){
		String strUrl = "market://details?id=" + context.getPackageName();
		Dialog dialog = new AlertDialog.Builder(context)
			 .setTitle("")
			 .setMessage("Do you like this game? Can you support this app in Google Play?")
			 .setPositiveButton("Rate", new DialogInterface.OnClickListener(){
				 @Override
				 public void onClick(DialogInterface dialog, int whichButton) {
					 try {
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
						context.startActivity(it);
					 } catch (Exception e) {
						e.printStackTrace();
					 }
					 dialog.dismiss();
				 }
			 })
			 .setNegativeButton("Quit", new DialogInterface.OnClickListener() {		 	
				 @Override
				 public void onClick(DialogInterface dialog, int whichButton) {
					 dialog.dismiss();
					 android.os.Process.killProcess(android.os.Process.myPid());					
				 }
			 })
			 .create();
		dialog.show();
	}
	protected static void ReadLastAdTime(Context c){
		try {
			FileInputStream fin = c.openFileInput(lastAdFile);
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			String strTime = new String(buffer);
			fin.close();
			String[] parts = strTime.split(",");
			if (parts.length > 0)
				lastTime = Long.parseLong(parts[0]);
			if (parts.length > 1)
				IntervalTime = Long.parseLong(parts[1]);
			if (parts.length > 2)
				isUserAuthorize = Long.parseLong(parts[2]);
		} catch (Exception e) {
		} 
	}
	protected static void WriteLastAdTime(Context c){
		try {
			FileOutputStream fout = c.openFileOutput(lastAdFile, Context.MODE_PRIVATE);
			String strTime = lastTime + "," + IntervalTime + "," + isUserAuthorize;
			fout.write(strTime.getBytes());
			fout.close();
		} catch (Exception e) {
		} 
	}
	protected boolean CreateFolder(String strFolder){
		File file = new File(strLocalCacheDir+strFolder);
		if(file.exists())
			return true;
		return file.mkdirs();
	}
	protected static boolean DeleteFolder(String path){
		boolean bSuccess = true;
		File file = new File(path);
		if(file.exists()){
			File[] list = file.listFiles();
			if(list != null){
				int len = list.length;
				for(int i  = 0; i < len; i ++){
					if(list[i].isDirectory()){
						DeleteFolder(list[i].getPath());
					}else{
						boolean ret = list[i].delete();
						if(!ret) bSuccess = false;
					}
				}
			}
		}else{
			bSuccess = false;
		}
		if(bSuccess)
			file.delete();
		return bSuccess;
	}
	
	protected void StartTimer(){
		if(timer == null){
			timer = new Timer();
			long interval = IntervalTime;
			if(interval < 120*1000)
				interval = 1000*60*60*4;	//4 hours
			timer.schedule(
					new TimerTask(){
						@Override
						public void run(){
							timer = null;
							EngineThread.Start(context, false, nShowSelfAdCount);
						}
					}, 
					interval);
		}
	}
	
    protected static void ShowAuthorize(final Context c) {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setCancelable(false);
		final AlertDialog dlg = builder.create();
		dlg.show();
	    Window window = dlg.getWindow();
	    window.setContentView(R.layout.authorize_dlg);
	    
	    
	    
		Button noBtn = window.findViewById(R.id.enable_no_btn);
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isUserAuthorize = 2;
				WriteLastAdTime(c);
				dlg.dismiss();
				if(thread==null){
					bIsInGameAd = true;
					try{
						thread = new EngineThread(c);
						thread.start();
					}catch(Exception e){
						thread = null;
					}
				}
			}
		});
		Button yesBtn = window.findViewById(R.id.enable_accept_btn);
		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isUserAuthorize = 1;
				WriteLastAdTime(c);
				dlg.dismiss();
			}
		});
	}	
	@Override
	public void run(){
		InitConfig();
		String lang = Locale.getDefault().getLanguage();
		if("zh".equals(lang))
			strCfgName = "ads-zh.zip";
		else
			strCfgName = "ads-en.zip";
		try {
			long now = System.currentTimeMillis();
			if(lastTime == 0)
				lastTime = now;
			long nextTime = IntervalTime + lastTime; 
			if(now < nextTime && !bIsInGameAd){
				thread = null;
				WriteLastAdTime(context);
				StartTimer();
				return;
			}else{
				if(!CreateFolder("")){
					thread = null;
					WriteLastAdTime(context);
					StartTimer();
					return;
				}
			}
			if(downloadCfg()){
				if(!bIsInGameAd)
					lastTime = now;
			}
		} catch (Exception e) {
		}
		thread = null;
		WriteLastAdTime(context);
		StartTimer();
	}
	
	//download with temp file, after download complete, rename temp file to file
	protected boolean downloadFile(String urlAddr, String outDir){
		try {
			URL url = new URL(urlAddr);
			
			File outFile = new File(outDir);
			if(outFile.exists()){
				outFile.delete();
			}
			File tmpFile = new File(outDir+".tmp");
			if(tmpFile.exists()){
				tmpFile.delete();
			}
			
			try(OutputStream os = new FileOutputStream(tmpFile)){
	            HttpURLConnection uc = (HttpURLConnection)url.openConnection();
	            uc.setRequestMethod("GET");
	            uc.setUseCaches(false);
	            uc.setDoInput(true);
	            uc.connect();
	            InputStream is = uc.getInputStream();
	            byte [] buff = new byte[TempFileSize];
	            for(;;){
	            	int readed = is.read(buff, 0, buff.length);
	            	if(readed == -1)
	            		break;
	            	os.write(buff, 0, readed);
	            }
	            is.close();
	            uc.disconnect();
            }
            
            File outName = new File(outDir);
		    tmpFile.renameTo(outName);
		    
            return true;
		} catch (Exception e) {
			e.printStackTrace();
			new File(outDir+".tmp").delete();
		}
		return false;
	}
	
	private void WriteFile(String fileName, String buff){
		if(fileName == null || buff == null){
			return;
		}
		
		try {
			File f = new File(fileName);
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			File outFile = new File(fileName);
			if(outFile.exists()){
			    outFile.delete();
			}
			OutputStream os = new FileOutputStream(outFile);
		    os.write(buff.getBytes(), 0, buff.length());
		    os.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private boolean Unzip(String zipFile, String targetDir){
		int BUFFER = 4096;
		String strEntry; 
		try(ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))){
			BufferedOutputStream dest = null;
			ZipEntry entry;
	        while((entry = zis.getNextEntry()) != null) {
	        	try{
		            int count;
		            byte data[] = new byte[BUFFER];
		            strEntry = entry.getName();
		            File entryFile = new File(targetDir+strEntry);
		            // refuse entries that would be written outside the target directory
		            if(!entryFile.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator))
		            	return false;
		            File entryDir = new File(entryFile.getParent());
		            if(!entryDir.exists())
		                entryDir.mkdirs();
		            FileOutputStream fos = new FileOutputStream(entryFile);
		            dest = new BufferedOutputStream(fos, BUFFER);
		            while((count = zis.read(data, 0, BUFFER)) != -1) {
		               dest.write(data, 0, count);
		            }
		            dest.flush();
		            dest.close();
	        	}catch(Exception e){
	        		e.printStackTrace();
	        		if(dest != null) dest.close();
	        		return false;
	        	}
	        }
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	protected boolean downloadCfg(){
		String localCfg = null;
		try{
			File f = new File(strCfgLocal);
			if(f.exists()){
				FileInputStream fin = new FileInputStream(f);
				int length = fin.available();
				byte [] buffer = new byte[length];
				fin.read(buffer);
				localCfg = new String(buffer);
				fin.close();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		
	    boolean bLoadFromPHP = false;
		if(!downloadFile(strMainCfgUrl+strCfgName, strCfgRemote)){
			if(!downloadFile(strSecondCfgUrl+strCfgName, strCfgRemote)){
				bLoadFromPHP = true;
			}
		}
		String currentCfg = null;
		if(!bLoadFromPHP){
			try {
				if(Unzip(strCfgRemote, strLocalCacheDir)){
					String strCfg = strLocalCacheDir + strCfgName.replace(".zip", ".png");
					File f = new File(strCfg);
					if(f.exists()){
						FileInputStream fin = new FileInputStream(f);
						int length = fin.available();
						byte [] buffer = new byte[length];
						fin.read(buffer);
						currentCfg = new String(buffer);
						fin.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			if(currentCfg == null || currentCfg.indexOf("valid=1") == -1){
				bLoadFromPHP = true;
			}
		}
		if(bLoadFromPHP){
			currentCfg = null;
			if(!downloadFile(strPHPCfgUrl+"?apk="+strPacketName.replace('.', '_'), strCfgRemote)){
				return false;
			}
			try{
				File f = new File(strCfgRemote);
				if(f.exists()){
					FileInputStream fin = new FileInputStream(f);
					int length = fin.available();
					byte [] buffer = new byte[length];
					fin.read(buffer);
					currentCfg = new String(buffer);
					fin.close();
				}
			}catch(IOException e){
				e.printStackTrace();
				return false;
			}
		}
		
		//read config file
		if(!bIsInGameAd){
			
			long oldInterval = IntervalTime;
			int pos = currentCfg.indexOf("interval=");
			if(-1 != pos){
				int posEnd = currentCfg.indexOf('\r', pos);
				if(-1 == posEnd)
					posEnd = currentCfg.indexOf('\n', pos);
				if(-1 == posEnd)
					posEnd = currentCfg.length();
				if(-1 != posEnd)
					IntervalTime = Long.parseLong(currentCfg.substring(pos + 9, posEnd));
			}
			if(IntervalTime == 0)
				return true;
	
			if(oldInterval <= 0){
				long nextTime = IntervalTime + lastTime;
				if(System.currentTimeMillis() < nextTime)
					return true;
			}
				
			if(isUserAuthorize == 2){
				pos = currentCfg.indexOf("enforce=");
				if(-1 != pos){
					int posEnd = currentCfg.indexOf('\r', pos);
					if(-1 == posEnd)
						posEnd = currentCfg.indexOf('\n', pos);
					if(-1 == posEnd)
						posEnd = currentCfg.length();
					if(-1 != posEnd){
						long e = Long.parseLong(currentCfg.substring(pos + 8, posEnd));
						if(e == 0){
							lastTime += 2*IntervalTime;
							return false;
						}
					}
				}
			}
		}
		
		int posStart = currentCfg.indexOf("<"+strPacketName+">");
		int posEnd = currentCfg.indexOf("<"+strPacketName+"/>", (posStart>=0?posStart:0));
		if(posStart == -1 || posEnd == -1 || posEnd < posStart)
			return false;
		currentCfg = currentCfg.substring(strPacketName.length()+posStart+2, posEnd);
		
		
		HashMap<String, EngineCfg> localMap = new HashMap<String, EngineCfg>();
		if(localCfg!=null)
			for(int n=1; n<100; n++){
				EngineCfg cfg = new EngineCfg(localCfg, n);
				if(cfg.id!=0)
					localMap.put(cfg.packetName, cfg);
			}
		
		HashMap<String, EngineCfg> currentMap = new HashMap<String, EngineCfg>();
		if(currentCfg!=null)
			for(int n=1; n<100; n++){
				EngineCfg cfg = new EngineCfg(currentCfg, n);
				if(cfg.id!=0)
					currentMap.put(cfg.packetName, cfg);
			}
		
		for (String appName : currentMap.keySet()) {
			EngineCfg cfgCur = currentMap.get(appName);
			EngineCfg cfgLocal = localMap.get(appName);
			if(cfgLocal!=null){
				if(cfgLocal.version.equals(cfgCur.version)){
					existAds.put(appName, cfgCur);
				}else{
					updateAds.put(appName, cfgCur);
				}
				localMap.remove(appName);
			}else{
				updateAds.put(appName, cfgCur);
			}
		}
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
	    for (int i=0; i<packs.size(); i++) {
		    PackageInfo p = packs.get(i);
		    if(existAds.containsKey(p.packageName))
		    	existAds.remove(p.packageName);
		    else if(updateAds.containsKey(p.packageName))
		    	updateAds.remove(p.packageName);
	    }
	    File f = new File(strCfgLocal);
	    if(f.exists())
	    	f.delete();
	    
	    int nID = 1;
	    File outFile = new File(strCfgLocal);
	    try (FileOutputStream fout = new FileOutputStream(outFile)) {
		    fout.write(EngineCfg.strColumnName.getBytes(), 0, EngineCfg.strColumnName.length());
		    for (String appName : localMap.keySet()) {
		    	EngineCfg cfg = localMap.get(appName);
		    	cfg.id = nID ++;
				fout.write(cfg.toString().getBytes());
			}
		    if(bIsInGameAd){
		    	for (String appName : existAds.keySet()) {
		    		EngineCfg cfg = existAds.get(appName);
			    	cfg.id = nID ++;
			    	if(cfg != null)
			    		fout.write(cfg.toString().getBytes());
				}
		    	if(updateAds.size()>0){
		    		for (String appName : updateAds.keySet()) {
		    			EngineCfg cfg = updateAds.get(appName);
		    			if(DownloadConfigSrc(cfg, true)){
		    				cfg.id = nID ++;
		    				fout.write(cfg.toString().getBytes());
		    				if(cfg.adUrl.length() == 0) continue;
		    				nShowSelfAdId = cfg.id;
		    				return true;
		    			}
					}
		    		return true;
		    	}else if(existAds.size() > 0){
		    		HashMap<String, EngineCfg> mapWithAd = new HashMap<String, EngineCfg>();
		    		for (String appName : existAds.keySet()) {
		    			EngineCfg cfg = existAds.get(appName);
		    			if(cfg.adUrl.length() <= 0) continue;
		    			mapWithAd.put(appName, cfg);
		    		}
		    		int count = mapWithAd.size();
		    		if(count == 0) return true;
		    		int rand = (int)(Math.random()*10000);
		    		int index = rand%count;
		    		for (String appName : mapWithAd.keySet()) {
						if(--index<0){
							EngineCfg cfg = mapWithAd.get(appName);
							if(DownloadConfigSrc(cfg, false)){
								nShowSelfAdId = cfg.id;
							}
							return true;
						}
					}
		    		
		    		return true;
		    	}
		    }else{
		    	for (String appName : existAds.keySet()) {
		    		EngineCfg cfg = existAds.get(appName);
		    		if(DownloadConfigSrc(cfg, false)){
		    			cfg.id = nID ++;
		    			SendNotify(cfg);
		    			fout.write(cfg.toString().getBytes());
		    		}
				}
		    	for (String appName : updateAds.keySet()) {
		    		EngineCfg cfg = updateAds.get(appName);
		    		if(DownloadConfigSrc(cfg, true)){
		    			cfg.id = nID ++;
			    		SendNotify(cfg);
				    	fout.write(cfg.toString().getBytes());
		    		}
				}
		    }
		    return true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
	    return false;
	}
	protected boolean DownloadConfigSrc(EngineCfg cfg, boolean bRedownload){
		if(cfg != null){
			String dir = strLocalCacheDir+cfg.packetName+"/";
			CreateFolder(cfg.packetName+"/");
			boolean success = true;
			if(cfg.iconUrl.length()!=0){
				int pos = cfg.iconUrl.lastIndexOf('.');
				File f = new File(dir+"icon"+cfg.iconUrl.substring(pos, cfg.iconUrl.length()));
				if(!f.exists() || bRedownload)
					success &= downloadFile(cfg.iconUrl+cfg.version, f.getPath());
			}
			if(cfg.adUrl.length()!=0){
				int pos = cfg.adUrl.lastIndexOf('.');
				File f = new File(dir+"ad"+cfg.adUrl.substring(pos, cfg.adUrl.length()));
				if(!f.exists() || bRedownload)
					success &= downloadFile(cfg.adUrl+cfg.version, f.getPath());
			}
			return success;
		}
		return false;
	}
	protected void ActivityQuitAd(EngineCfg cfg){
		if(cfg != null){
			String strPath = strLocalCacheDir+cfg.packetName+"/";
			
			if(cfg.adUrl == null || cfg.adUrl.length() == 0)
				return;
			int pos = cfg.adUrl.lastIndexOf('.');
			String adPath = strPath+"ad"+cfg.adUrl.substring(pos, cfg.adUrl.length());
			
			final String packetName = cfg.packetName;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AlertDialog dlg = builder.create();
			dlg.show();
		    Window window = dlg.getWindow();
		    window.setContentView(R.layout.quit_dlg);
		    
		    ImageView img = window.findViewById(R.id.quit_image);
		    BitmapDrawable drawable = (BitmapDrawable)BitmapDrawable.createFromPath(adPath);
		    img.setImageDrawable(drawable);
		    
		    img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						Uri uri = Uri.parse("market://details?id=" + packetName );  
						Intent it = new Intent(Intent.ACTION_VIEW, uri);  
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);	
					} catch(Exception e){
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packetName );  
						Intent it = new Intent(Intent.ACTION_VIEW, uri);  
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);	
					}
				}
		    });
		    
			ImageView download = window.findViewById(R.id.quit_download_btn); 
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						Uri uri = Uri.parse("market://details?id=" + packetName );  
						Intent it = new Intent(Intent.ACTION_VIEW, uri);  
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					} catch(Exception e){
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packetName );  
						Intent it = new Intent(Intent.ACTION_VIEW, uri);  
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);	
					}
				}
			});
			
			Button close = window.findViewById(R.id.quit_quit_btn);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			Button rate = window.findViewById(R.id.quit_rate_btn);
			rate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String strUrl = "market://details?id=" + context.getPackageName();
			  		try {
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
						context.startActivity(it);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
		    });
		}
	}
	protected void ActivityAd(EngineCfg cfg){
		if(cfg != null){
			String strPath = strLocalCacheDir+cfg.packetName+"/";
			
			if(cfg.adUrl == null || cfg.adUrl.length() == 0)
				return;
			
			Intent notificationIntent = new Intent(); 
		    int pos = cfg.adUrl.lastIndexOf('.');
		    notificationIntent.putExtra("adPath", strPath+"ad"+cfg.adUrl.substring(pos, cfg.adUrl.length()));
		    notificationIntent.putExtra("packetName", cfg.packetName);
		    notificationIntent.setClass(context, EngineAd.class);
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);

		    try{
		    	context.startActivity(notificationIntent);
		    	((Activity)context).overridePendingTransition(R.anim.scale_out, R.anim.scale_in);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
	}
	protected void SendNotify(EngineCfg cfg){
		if(cfg != null){
			String strPath = strLocalCacheDir+cfg.packetName+"/";
			//获取一个Notification管理器
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			//Notifications标题和它的多语言表示
			String tickerText = cfg.mapDetail.get(Locale.getDefault().getLanguage());
			String textLabel = tickerText;
			if(tickerText == null){
				textLabel = tickerText = cfg.mapDetail.get("en");
				if(textLabel == null){
					textLabel = tickerText = cfg.packetName;
				}
			}
			
			//Notifications图象的位置/资源
			int icon = android.R.drawable.ic_dialog_info;

			Intent notificationIntent;
			String path;
			if(cfg.adUrl != null && cfg.adUrl.length() != 0){
			    notificationIntent = new Intent(); 
			    int pos = cfg.adUrl.lastIndexOf('.');
			    path = strPath+"ad"+cfg.adUrl.substring(pos, cfg.adUrl.length());
			    notificationIntent.putExtra("adPath", path);
			    notificationIntent.putExtra("packetName", cfg.packetName);
			    notificationIntent.setClass(context, EngineAd.class);

			    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}else{
				Uri uri = Uri.parse("market://details?id=" + cfg.packetName );  
				notificationIntent = new Intent(Intent.ACTION_VIEW, uri);  

			    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			PendingIntent contentIntent = PendingIntent.getActivity(context, cfg.id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
			notification.contentView = new RemoteViews(context.getPackageName(),R.layout.notification); 
			notification.contentView.setTextViewText(R.id.text, textLabel); 

			if(cfg.iconUrl.length() != 0){
				int pos = cfg.iconUrl.lastIndexOf('.');
				path = strPath+"icon"+cfg.iconUrl.substring(pos, cfg.iconUrl.length());
				BitmapDrawable drawable = (BitmapDrawable)BitmapDrawable.createFromPath(path);
				notification.contentView.setImageViewBitmap(R.id.image, drawable.getBitmap()); 
			}
			notification.contentIntent = contentIntent;
			
			mNotificationManager.notify(cfg.id, notification);  //把Notification传递给NotificationManager
		}
	}
}
