/*
 * Records app events as CSV rows in a per-package file and uploads that file every few seconds.
 * init stores the key and context and runs start. start sets the client and session ids, writes a
 * start row, schedules a daemon timer and installs a crash handler. Each track call builds its row
 * on the calling thread and appends it to the file in a background task. On each timer tick, if
 * the network allows, the whole file is posted through HttpAdapter and deleted. Appends and
 * uploads both lock NTracker.class, so no row is written into a file while it is being sent or
 * deleted.
 */
package com.evsalia.nest.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.evsalia.nest.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NTracker {
	private static NTracker __instance;
	// The default handler from before NTracker's, read once, so that a new start does not wrap its own.
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	public static NTracker instance(){
		if(__instance==null){
			synchronized(NTracker.class) {
				if(__instance==null){
					__instance = new NTracker();
				}
			}
		} 
		
		return __instance;
	}
	
    private String authKey;
    private String clientId;
    private String sessionId;
    
    static SecureRandom srand = new SecureRandom();
    private HttpAdapter httpAdapter;
    
    private final int TIMER_PERIOD = 5000;
    /**
     * A keepalive is checked every 30000 / 5000 = 6 ticks that reach the upload step.
     */
    private final int TIMER_KEEPALIVE = 30000;
    
    /**
     * Starts at 1 and goes up by one for each row that track accepts.
     */
    private long requestSeq;
    private String userId;
    
    private boolean isNewClient;
    private boolean isNewSession;
    
    private Context context;
    private Timer timer;
    
    /**
     * Gates only the timer's uploads; track still writes rows while this is false.
     */
    private volatile boolean active;
    private String prevPage;
    private String prevAction;
    private String browserVersion;
	/**
	 * When false, uploads run only on Wi-Fi.
	 */
	private volatile boolean useCarrierDataNetwork;
	private String version = "1.0";
    
	private NTracker() {
		this.requestSeq = 1;
		this.isNewClient = true;
		this.isNewSession = true;
		this.browserVersion = "0";
		this.version = "1.0";
		this.httpAdapter = new HttpAdapter();
		this.active = true;
		this.useCarrierDataNetwork = true;
	}
	
    /**
     * Needs context, so it fails before init has set one. It creates the nlogs directory on each
     * call if the directory is missing.
     */
    private File getFilePath(){
    	File f = new File(String.format("/data/data/%s/nlogs/%s.csv", context.getPackageName(), "track"));
    	f.getParentFile().mkdirs();
		return f;
    }
    
    /**
     * A null key returns the instance without setting context or starting. Every non-null call
     * runs start again, which makes a new session id and schedules one more timer.
     */
    public static NTracker init(String authKey, Context context) {
    	Log.i("NTracker", "init(");
    	NTracker instance = NTracker.instance();
    	if(authKey!=null){
    		instance.authKey = authKey;
    		instance.context = context;
    		instance.start();
    	}
    	return instance;
    }
    
    public void setUserId(String userId){
    	this.userId = userId;
    	Log.i("NTracker", "setUserId("+userId);
    }
	public String getUserId(){
		return this.userId;
	}

    public void setActive(boolean value){
    	this.active = value;
    	Log.i("NTracker", "setActive("+this.active);
    }
    
	public  void setUseCarrierDataNetwork(boolean value){
		this.useCarrierDataNetwork = value;
	}
	
	private void validateFile(){
		File file = getFilePath();
		// Above 10 * 1024 * 1024 = 10485760 bytes, the whole file is deleted and its unsent rows
		// are lost.
		if(file.exists() && file.length()>10*1024*1024){
			Log.i("NTracker", "validateFile("+file.length());
			file.delete();
		}
	}
	
	/**
	 * With no key, nothing is written and no counter moves. The previous-page column is filled
	 * only when page is set, and the previous-action column only when both page and action are
	 * set.
	 */
	private synchronized void track(String requestType, final String page, final String action, final String message) {    				
		if (authKey == null){
			return;
		}
		
		validateFile();
		
		long ts = currentUnixTime();
		
		final ArrayList<String> fields = new ArrayList<String>();
		fields.add(sessionId);
		fields.add(String.valueOf(requestSeq));
		fields.add(String.valueOf(ts));
		fields.add(requestType);
		fields.add(page);
		fields.add(page==null?null:prevPage);
		fields.add(getUserId());
		fields.add(action);
		fields.add((page!=null && action!=null)?prevAction:null);
		fields.add(isNewClient?"1":"0");
		fields.add(isNewSession?"1":"0");
		fields.add(Locale.getDefault().toString());
		fields.add("Android");
		fields.add(Build.VERSION.RELEASE);
		fields.add(Build.MODEL);
		fields.add(version);
		fields.add("Chrome");
		fields.add(browserVersion);
		fields.add("");
		fields.add("");
		fields.add(message);	
    	try {
    		runAsync(new Runnable(){
				@Override
				public void run() {
					// This waits while a timer tick holds the lock, so the append lands after that
					// tick's post and delete.
					synchronized(NTracker.class){						
						FileOutputStream stream = null;
						File f = null;
						try{
							f = getFilePath();
							stream = new FileOutputStream(f, true);
							stream.write(toMessage(fields).getBytes());
						} catch (Exception ex){
							ex.printStackTrace();
						} finally {
							IOUtils.close(stream);
						}
					}
				}
    		});
	        // These update once the write is queued, not when it finishes. Only the first row
	        // after construction carries isNewSession 1.
	        isNewSession = false;
	        isNewClient = false;
        	requestSeq ++;
        	if (page != null){
        		prevPage = page;
        	}
        	if (action != null){
        		prevAction = action;
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getBrowserVersion(){
		PackageManager packageManager = context.getPackageManager();
		String browser = "0";
	    try {
            // A missing package throws and is ignored, so the value stays "0".
            PackageInfo pi = packageManager.getPackageInfo("com.google.android.webview", 0);
            browser = pi.versionName;
	    }
	    catch (Exception e) {
	    }
	    return browser;
	}
	
	private String getApplicationVersion() {
		String version = null;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception ex) {
			ex.printStackTrace();
			version = "0.0";
		}
		return version;
	}
	
    /**
     * AsyncTask runs doInBackground off the calling thread; no parameters or result are used.
     */
    private void runAsync(final Runnable runnable) {
    	AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				runnable.run();
				return null;
			}
    	};
    	
    	task.execute();
    }
	
	private void start(){
		if(authKey==null){
			Log.i("NTracker", "(authKey -> null) Tracker will not be started");
			return;
		}
		
		Log.i("NTracker", "File : "+getFilePath());
		validateFile();
		// isNewClient is true only until the flag is committed below, so only the first start ever
		// on the device reports "1".
		SharedPreferences settings = context.getSharedPreferences("NEST.apm"+context.getPackageName(), Context.MODE_PRIVATE);
	    // The ids are set before track("start"), so the start row already carries the session id.
	    clientId = getSystemId();
	    sessionId = newRandomGuid();
	    
	    httpAdapter.setAuthKey(authKey);
	    httpAdapter.setClientId(clientId);
	    
	    browserVersion = getBrowserVersion();
	    version = getApplicationVersion();
	    
	    isNewClient = settings.getBoolean("isNewClient", true);
	    
	    if(isNewClient){	
	    	settings.edit().putBoolean("isNewClient", false).commit();
	    }
	    
	    track("start", null, null, null);
	    
	  
	    // A daemon timer, first run after 1000 ms and then every 5000 ms.
	    timer = new Timer(true);
    	timer.scheduleAtFixedRate(new TimerTask(){
    		// Time since the last keepalive check. It lives in the timer task, so it lasts across ticks.
    		volatile long elapsed = TIMER_PERIOD;
    		@Override
    		public void run() {
    			// While inactive, the whole tick is skipped and elapsed does not advance.
    			if(active)
    				NTracker.this.runAsync(new Runnable(){
    					@Override
    					public void run() {
    						ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    						 
    						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    						 
    						boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    						        
    						// With no network, the tick ends before the keepalive check and
    						// elapsed does not advance.
    						if(!isConnected){
    							Log.i("NTracker", "Not connected");
    							return;
    						}
    						boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;               
    						if(!useCarrierDataNetwork && !isWiFi){
    							Log.i("NTracker", "WIFI not connected");
    							return;
    						}
    						 
							synchronized(NTracker.class){
								FileInputStream istream = null;
								final File f = getFilePath();								
								try {
									// Trace: elapsed starts at 5000 and gains 5000 in each
									// finally, so the check sees 30000 on the sixth counted tick,
									// then resets to 0. A keepalive is written only when nothing
									// is pending. Its append waits for this lock, so the upload of
									// the new row happens on a later tick.
									if(elapsed==TIMER_KEEPALIVE){
										if(!f.exists() || f.length()==0){											
											track("keepalive", null, null, null);
										}
										elapsed = 0;
									}
									
									if(!f.exists()){
										return;
									}
									
									istream = new FileInputStream(f);
	        						httpAdapter.post(istream);
	        						Log.d("NTracker", "POST");
	        						// Only a post that succeeded removes the rows; else the next tick retries them.
	        						f.delete();
								} catch (Exception e) {
									e.printStackTrace();
								}finally{
									elapsed+=TIMER_PERIOD;		
		        					IOUtils.close(istream);
								}
							}
    					}
    				});
    		}
    	}, 1000, TIMER_PERIOD);
    	
    	// Replaces the process-wide default handler. Crashes are logged as "error.unhandled" rows
    	// with newlines escaped as \n, so the whole trace fits on one CSV row, then handed on to the
    	// handler from before, which ends the process.
    	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				e.printStackTrace();
				ByteArrayOutputStream os = null;
				try {
					os = new ByteArrayOutputStream();
					e.printStackTrace(new PrintStream(os));
					os.flush();
					String error = new String(os.toByteArray()).replace("\n", "\\n");
					trackUnhandled(error);
				} catch (Exception e2) {
				} finally{
					IOUtils.close(os);
				}
				if(defaultHandler != null)
					defaultHandler.uncaughtException(thread, e);
			}
		});
	}
	
	public void stop(){
		// The stop row is only written to the file; with the timer cancelled, it is sent only if a
		// later start schedules uploads. The crash handler stays installed.
		if(timer!=null){			
			track("stop", null, null, null);
			timer.cancel();
		}
		timer = null;
	}
	
    public void trackPage(String page) {
    	track("page", page, null, null);
    }

    public void trackAction(String page, String action) {
    	// A null page falls back to the last page, so the previous-action column is then filled
    	// too.
    	track("action", page == null? prevPage : page, action, null);
    }

    public void trackError(String page, String action, String error) {
    	track("error", page == null ? prevPage : page, action == null ? prevAction : action, error);
    }
    
    public void trackUnhandled(String error){
    	// These pass prevPage as page, so the page and previous-page columns hold the same value.
    	track("error.unhandled", prevPage, null, error);
    }
    
    public void trackAdClick(){
    	track("ad.click", prevPage, null, null);
    }
    
    public void trackAdImpression() {
    	track("ad.impression", prevPage, null, null);
    }
    
    public void trackCampaign(String campaign, String message) {
    	// The campaign goes in the action column and becomes prevAction.
    	track("campaign", prevPage, campaign, message);
    }
    
    /**
     * A null becomes an empty field. A value containing a comma is quoted with its quotes doubled,
     * so a,"b becomes "a,""b". Other values are written as they are, and each row ends with a
     * newline.
     */
    private String toMessage(ArrayList<String> fields){
    	StringBuilder s = new StringBuilder();
    	for (int index = 0; index < fields.size(); index++){
    		if (index > 0){
    			s.append(",");
    		}
    		String v = fields.get(index);
    		if (v == null){
    			s.append("");
    		} else if (v.indexOf(',') > -1){
    			s.append("\"").append(v.replace("\"", "\"\"")).append("\"");
    		} else {
    			s.append(v);
    		}
    	}
    	s.append("\n");
    	return s.toString();
    }
    
    public static long currentUnixTime(){
    	// Seconds since the epoch, cast to int and then widened to long.
    	return (int)(System.currentTimeMillis()/1000);
    }
    
    /**
     * Seconds, then a zero-padded 6-digit value from 0–999998, then a 3-digit value from 0–998.
     * For example, time 123, rand 42 and client 7 give "123000042007".
     */
    public static String newRandomGuid(){
    	long time   = currentUnixTime();
        int rand    = srand.nextInt(999999);
        int client  = srand.nextInt(999);
        
        return String.format("%d%06d%03d", time, rand, client);
    }
    
    /**
     * Uses the first interface that is up, not loopback and not virtual. Each hardware-address
     * byte is written as an unsigned decimal with no separator, so bytes 0x0A, 0xFF give "10255".
     * Any exception, such as a null address, falls back to a random id.
     */
    public static String getSystemId(){
    	try {
    		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
    		for (NetworkInterface n : Collections.list(nets)) {
    			if (n.isUp() && !n.isLoopback() && !n.isVirtual()) {
    				byte[] address = n.getHardwareAddress();
    				StringBuilder s = new StringBuilder();
    				for(int i = 0; i < address.length; i++){
    					s.append(address[i]&0xFF);
    				}
    				return s.toString();
    			}
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return newRandomGuid();
    }
}
