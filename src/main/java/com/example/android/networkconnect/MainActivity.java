/*
 * Activity that mirrors a remote host's settings in sliders and checkboxes over HTTP. Each control
 * change sends a GET request carrying its value, and each response is parsed for brace-enclosed
 * key=value pairs that are written back into the same controls. Requests run in DownloadTask off
 * the UI thread, and results return to the UI thread through publishResult. The setByEvent flag
 * stops listeners from sending requests while the parser sets controls. A Timer polls a refresh
 * URL every two seconds while autoRefresh is on.
 */
package com.example.android.networkconnect;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {

        /**
         * True only while uiParseResult is changing controls, so listener callbacks fired by
         * setProgress or setChecked do not echo values back to the host.
         */
        boolean setByEvent = false;
        /**
         * Set by the refresh checkbox on the UI thread and read on the timer thread each tick.
         */
        boolean autoRefresh = false;
        /**
         * Created in onCreate and cancelled in onDestroy, so it lives exactly as long as the
         * activity.
         */
        Timer refreshTimer;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
         setContentView(R.layout.sample_main);
        
         SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarSpeed);   
         seekBar.setOnSeekBarChangeListener(new MySeekBarListener());
         seekBar = (SeekBar) findViewById(R.id.seekBarFeedback);   
         seekBar.setOnSeekBarChangeListener(new MySeekBarListener());
         
         CheckBox checkbox = (CheckBox) findViewById(R.id.checkBoxControlFeedback);
         checkbox.setOnCheckedChangeListener(new MyCheckBoxListener());
         checkbox = (CheckBox) findViewById(R.id.checkBoxControlMotor);
         checkbox.setOnCheckedChangeListener(new MyCheckBoxListener());
         checkbox = (CheckBox) findViewById(R.id.checkBoxMainSwitch);
         checkbox.setOnCheckedChangeListener(new MyCheckBoxListener());
         checkbox = (CheckBox) findViewById(R.id.checkBoxControlMotorTest);
         checkbox.setOnCheckedChangeListener(new MyCheckBoxListener());
         checkbox = (CheckBox) findViewById(R.id.checkBoxRefresh);
         checkbox.setOnCheckedChangeListener(new MyCheckBoxListener());
         
         
         // Set and register auto refresh task with timer
         refreshTimer = new Timer();

         // The first tick comes after 1000 ms and later ticks every 2000 ms, on the timer's own
         // thread; a tick does nothing unless autoRefresh is true.
         refreshTimer.scheduleAtFixedRate( new TimerTask() {
     	   public void run() {
     		   if (true == autoRefresh) new DownloadTask().execute("http://192.168.240.1/arduino/custom/refresh/1");
     	   }
     	},
     	1000, 2000 );   
   }

    @Override
    protected void onDestroy() {
        // Cancelling stops further polling ticks once the activity is gone.
        refreshTimer.cancel();
        super.onDestroy();
    }
    
 public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
 }
  
    
 // Lightweight debugging stuff   
 private void test() {
    // Sample input that sets the main switch checkbox to checked.
    uiParseResult("{cms=1}");
 }   
    
 private void publishResult(final String aText) {
    // loadFromNetwork runs on a background thread, and views may only be changed on the UI thread,
    // so parsing is posted there.
    runOnUiThread(new Runnable() {
      @Override
       public void run() {
    	   uiParseResult(aText);
           }
       });
    }
    
 private void uiParseResult(String str) {
	 // Update interaction controls from the result without their listeners sending requests
	 setByEvent = true; 
	 // Example: "{speed=40,cfb=1}" collects "speed=40,cfb=1", which splits into two pairs that set
	 // the speed slider to 40 and check the feedback box. Text outside braces is dropped, and
	 // several brace groups are joined without a separator.
	 String currentString = ""; 
	 boolean readFlag=false;
	 for(int i = 0; i<str.length(); i++){ // Iterate complete result
		 if(str.charAt(i) == '{') {
			 readFlag=true;}
		 
		 else if(str.charAt(i) == '}') {
			 readFlag=false;
		 }
		 
		 else if(readFlag) {
				 currentString = currentString + str.charAt(i);
		}  
	 }

	 String currentStrings[] = currentString.split(",");
	 for(int i = 0; i<currentStrings.length; i++) { 
		 // Iterate all key value pairs
		 currentString = currentStrings[i];
		 // Unknown keys, and an empty input (which splits to one empty pair), match no branch and
		 // are skipped; a checkbox is checked only when its value parses to exactly 1.
		 String[] keyvalue = currentString.split("=");
		 if (keyvalue[0].compareTo("speed") == 0) { 
			 SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarSpeed);
		 	 seekBar.setProgress(Integer.parseInt(keyvalue[1]));
		 }
		 else if (keyvalue[0].compareTo("feedback") == 0) {  
			 SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarFeedback);
		 	 seekBar.setProgress(Integer.parseInt(keyvalue[1]));
		 }
		 else if (keyvalue[0].compareTo("cfb") == 0) { 
			 CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxControlFeedback);
		     checkBox.setChecked(Integer.parseInt(keyvalue[1]) == 1);
		 }	
		 else if (keyvalue[0].compareTo("cmo") == 0) {  
			 CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxControlMotor);
		 	 checkBox.setChecked(Integer.parseInt(keyvalue[1]) == 1);
		 }			
		 else if (keyvalue[0].compareTo("cmt") == 0) { 
			 CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxControlMotorTest);
		     checkBox.setChecked(Integer.parseInt(keyvalue[1]) == 1);
		 }			
		 else if (keyvalue[0].compareTo("cms") == 0) { 
			 CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxMainSwitch);
			 checkBox.setChecked(Integer.parseInt(keyvalue[1]) == 1);
		 }			
	 }	
	 // Cleared after all updates, so later user changes send requests again.
	 setByEvent = false;	
 } 
 
 /**
  * Publishes the response to the UI before returning it. On failure it prints the trace and
  * rethrows, and the finally block still closes the stream.
  */
 private String loadFromNetwork(String urlString) throws IOException {
    InputStream stream = null;
    String str = ""; 
    try {
    	stream = downloadUrl(urlString); // Download result
    	str = readIt(stream); // Read result as String and publish it
    	publishResult(str);	    	
    } catch (Exception e) {
    	e.printStackTrace();
    	throw e;
    } finally {
    	if (stream != null) { stream.close();}
    }
    return str;
}   
    
    private InputStream downloadUrl(String urlString) throws IOException {
       URL url = new URL(urlString);
       HttpURLConnection conn = (HttpURLConnection) url.openConnection();
       // Exceeding either timeout raises an IOException, which DownloadTask turns into the
       // connection error string.
       conn.setReadTimeout(10000 /* milliseconds */);
       conn.setConnectTimeout(15000 /* milliseconds */);
       conn.setRequestMethod("GET");
       conn.setDoInput(true);
       // Starts the query
       conn.connect();
       return conn.getInputStream();
   }

    /**
     * Appends "\n" after every line, so non-empty output always ends with a newline. Decodes with
     * the platform default charset and closes the stream itself.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();	
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        throw e;
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
 
     // Convert result to string
     private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
    	 return convertStreamToString(stream);
     }

 // Uses an AsyncTask to download a webpage from the network in order not to block the UI
 private class DownloadTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... urls) {
    	String result;
    	try {
            // Controls are updated through publishResult inside loadFromNetwork; on an IOException
            // the error string is returned here but never parsed into the controls.
            result = loadFromNetwork(urls[0]);
        } catch (IOException e) {
            result = getString(R.string.connection_error);
        } 
        return result;
     }
 }
 
 // Callback for checkbox controls
 private class MyCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Skips requests for changes made by uiParseResult.
			if (!setByEvent) {
				switch (buttonView.getId()) {
				case R.id.checkBoxControlFeedback:
					 // Each URL is the base path, the same key that uiParseResult parses, and 1 or
					 // 0; checking this box requests .../custom/cfb/1.
					 new DownloadTask().execute("http://192.168.240.1/arduino/custom/cfb/" + Integer.toString(isChecked ? 1 : 0));
				 	break;
				case R.id.checkBoxControlMotor:
					 new DownloadTask().execute("http://192.168.240.1/arduino/custom/cmo/" + Integer.toString(isChecked ? 1 : 0));
				 	break;
				case R.id.checkBoxControlMotorTest:
					 new DownloadTask().execute("http://192.168.240.1/arduino/custom/cmt/" + Integer.toString(isChecked ? 1 : 0));
				 	break;
				case R.id.checkBoxMainSwitch:
					 new DownloadTask().execute("http://192.168.240.1/arduino/custom/cms/" + Integer.toString(isChecked ? 1 : 0));
				 	break;
				case R.id.checkBoxRefresh:
					 // The refresh box sends no request; it only switches timer polling on or off.
					 autoRefresh = isChecked;
					break;
		        default:
		        	break;
				}
			}
		}
 	}
 
 // Callback for slider controls
 private class MySeekBarListener implements SeekBar.OnSeekBarChangeListener { 
 	@Override   
 	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {    
 		// Called for every progress step, so dragging sends one request per step, e.g. progress 40
 		// requests .../custom/speed/40. fromUser is ignored; setByEvent alone separates parser
 		// changes from user changes.
 		if (!setByEvent) {
 			switch (seekBar.getId()) {
 			case R.id.seekBarSpeed: 
 				 new DownloadTask().execute("http://192.168.240.1/arduino/custom/speed/" + Integer.toString(progress));
 				 break;
 			case R.id.seekBarFeedback:
 				 new DownloadTask().execute("http://192.168.240.1/arduino/custom/feedback/" + Integer.toString(progress));
 				 break;
 			default:
 				break;
 			}
 		}
 	}    
 	
 	/**
 	 * Requests go out from onProgressChanged, so touch start and stop need no action.
 	 */
 	@Override   
 	public void onStartTrackingTouch(SeekBar seekBar) { }    
 	
 	@Override   
 	public void onStopTrackingTouch(SeekBar seekBar) { }
 }
  
}
