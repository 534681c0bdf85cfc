/*
 * Runs the main screen of a Wi-Fi walkie-talkie. It records push-to-talk clips, writes text
 * messages and camera pictures to files in the external-storage "walkietalkie" folder, and hands
 * each file to the wifiservices service through one reused Intent whose "command" extra selects
 * the action. The service answers with two broadcasts, which the inner receiver turns into either
 * dogotbinary, which shows, plays or opens a received file by its extension, or into new button
 * labels for the current group and channel. The target group, user, channel and password sit in
 * static fields and shared preferences, and onActivityResult refreshes them when the profile,
 * user-list, file-browser and camera screens return. Received clips play one after another from a
 * queue, and each played clip's file is deleted when the next one starts.
 */
package simple.simon.walkietalkie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class WifiwalkietalkieActivity extends Activity {
	/**
	 * Menu item ids. onCreateOptionsMenu registers them and onOptionsItemSelected switches on
	 * them, so the two must stay in step.
	 */
	private static final int MENU_USER = 0;
	private static final int MENU_PICT = 1;
	private static final int MENU_FILE = 2;
	private static final int MENU_HELP = 3;
	private static final int MENU_FILES = 4;
	
	/**
	 * Default shared preferences, assigned in onCreate. The cancelled-profile branch of
	 * onActivityResult reads them, so that branch relies on onCreate having run first.
	 */
	SharedPreferences sp=null;

	NotificationManager notificationManager=null;
    Button channelup, channeldown;
    Button grouppick, personpick;
    Button btn_push_to_talka, btn_push_to_talkg, btn_push_to_talkp;
    EditText msg_txt;
    Button btn_send;
    /**
     * A single explicit Intent to the service, reused for every command. putExtra replaces only
     * the named key, so extras from earlier commands such as "user", "filename" or "group" stay
     * attached to later sends.
     */
    Intent myintent2;
    /**
     * Shared by onCreate and the camera result; each overwrites it with a new timestamped picture
     * path.
     */
    static String path;
	/**
	 * Replaced by a fresh player for every clip that playaudio starts.
	 */
	MediaPlayer mediaplayer=new MediaPlayer();
	/**
	 * Path of the clip loaded in the player. playaudio deletes this file before it loads the next
	 * clip.
	 */
	String sFilePlaying="";
	/**
	 * Clips that arrive while another is playing wait here, first in first out.
	 */
	ArrayList<String> audioqueue=new ArrayList<String>();
    /**
     * "0.00" is the default read from preferences. onCreate treats it as a first run.
     */
    String version="0.00";
    String password="";
    String defaultport="4445";
    
	Intent notificationIntent2;
	/**
	 * Opens this activity when a notification is tapped. Every notification built in dogotbinary
	 * reuses it.
	 */
	PendingIntent pendingIntent2;
	Notification notification2;
	
	@SuppressWarnings("deprecation")
	public void dosendfile(String filename)
	{
		// The parameter is not final, so this final copy is what the anonymous button listeners
		// can capture.
		final String tstr=new String(filename);
		
		// The ALL button passes an empty user string. The other two buttons are labelled with the
		// current togroup and the shortened touser, and pass those values to dosendbinaryapi.
		new AlertDialog.Builder(this)
		.setTitle("Send "+filename+" to:").setIcon(
		R.drawable.icon).setMessage("Send to ALL, GROUP or PERSON?").setPositiveButton("ALL",
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		dosendbinaryapi(tstr,"");
		}
		}).setNegativeButton(togroup,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		dosendbinaryapi(tstr,togroup);
		}
		}).setNeutralButton(shortname(touser),
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		dosendbinaryapi(tstr,touser);
		}
		}).show();

	}
	
	/**
	 * Cuts a name at '@' when the '@' is at index 2 or later. For example, "abc@x" has '@' at 3
	 * and becomes "abc", while "a@b" (pos 1) and a string without '@' (pos -1) come back
	 * unchanged.
	 */
	public String shortname(String email)
	{
		int pos;
		
		pos=email.indexOf('@');
		if(pos>1)
			return email.substring(0,pos);
		else
			return email;
	}
	
    /**
     * Request codes map to screens: 777 camera, 888 file browser for sending, 999 browser of
     * received files, 444/555/666 user lists, and 723 preferences. Results other than RESULT_OK
     * are handled only for 723, which reloads the saved preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
  	  {
  		  if( resultCode == RESULT_OK ){
  			try {
  			  switch(requestCode)
  			  {

  			  case 777:
  			  { // PICT
  	            // The timestamp makes each capture a new file name, so a picture still being sent
  	            // is not overwritten.
  	            path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/walkietalkie/pic_"+(new Date()).getTime()+".jpg";
  	            // With no output file given, the camera returns a small bitmap in the "data"
  	            // extra. It is saved as JPEG at quality 70.
  	            Bitmap photo = (Bitmap) data.getExtras().get("data"); 
  	            try
  	              {
  	        	    FileOutputStream fileOutputStream =
  	                    new FileOutputStream(path);
  	        	    photo.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
  	        	    fileOutputStream.close();
  	              }
  	              catch (Exception error)
  	              {
  	                Log.d(MSG_TAG,"error in camera save: "+error.toString());
  	                // Leaves the switch, so a picture that failed to save is not offered for
  	                // sending.
  	                break;
  	              }
  	            this.dosendfile(path);
  			  }
  			  break;
  			  case 888:
  			  {
  				  try {

  					  // Puts "/mnt" in front of the path the browser returns. For example,
  					  // "/sdcard/a.jpg" becomes "/mnt/sdcard/a.jpg".
  					  String filenamepicked = new String("/mnt"+data.getStringExtra("filename"));
  	        	    this.dosendfile(filenamepicked);
  				  }
  				  catch (Exception e)
  					{
  					  Log.d(MSG_TAG,"12 "+e.toString());
  					}
  			  }
  			  break;
  			  case 999:
  			  {
  				  try {

  					  String filenamepicked = new String("/mnt"+data.getStringExtra("filename"));
  	        	    // Opens the chosen received file locally with an empty sender. from.length()
  	        	    // is then 0, so dogotbinary posts no notification or toast.
  	        	    this.dogotbinary("",filenamepicked,"");
  				  }
  				  catch (Exception e)
  					{
  					  Log.d(MSG_TAG,"12 "+e.toString());
  					}
  			  }
  			  break;
  			  // The three user-list screens share one branch. It reads no extras from data and
  			  // works from the current static togroup and touser values.
  			  case 444:
  				  case 555:
  				  case 666:
  		  		{
  	  				  try {
  	  	        	    if (password == null) password = ""; 
  	  	  			  	if (togroup == null) togroup = ""; 
  	  	  			  	if (touser == null) touser = "";
  	  	  			  	
  	  	  			  	// A group is pushed to the service with SetProfile only when it has more
  	  	  			  	// than one character. Shorter values just change the button label.
  	  	  			  	if(togroup.length()>1)
  	  	  			  	{
  		  	        	    group = togroup;
  		  	        	    myintent2.putExtra("command", "SetProfile");
  		  	                myintent2.putExtra("group", togroup);
  		  	                myintent2.putExtra("password", password);
  		  	                startService(myintent2);
  	  	  			  	}

		  			  	if (togroup.length() < 1) btn_push_to_talkg.setText("Hold to Talk to group");
  	  	  			    else btn_push_to_talkg.setText("Hold to Talk to " + togroup);

		  			  	if (touser.length() < 1) btn_push_to_talkp.setText("Hold to Talk to user");
  	  	  			    else btn_push_to_talkp.setText(new String( "Hold to Talk to " + shortname(touser)));

  	  				  }
  	  				  catch (Exception e)
  	  				  {
  	  					Log.d(MSG_TAG,"12 "+e.toString());
  	  				  }        
  		  			  // This break sits inside the block but still ends the switch case.
  		  			  break;
  		  		}
  			  case 723:
  	    		{
  			  try {
	    	    	  if( resultCode == RESULT_OK ){
	  	        	    // The preferences screen returns GROUP, PASSWORD, VERSION and PORT extras.
	  	        	    // GROUP becomes both the stored group and the push-to-talk target.
	  	        	    group = data.getStringExtra("GROUP");
  	        	    	togroup = data.getStringExtra("GROUP");
		  	        	password = data.getStringExtra("PASSWORD");
		  	        	version = data.getStringExtra("VERSION");
		  	        	defaultport = data.getStringExtra("PORT");

	  	        	    // Sends the port string as the channel. myport is set right after, so the
	  	        	    // "All" label reflects the new value.
	  	        	    myintent2.putExtra("command", "SetChannel");
	  	        	    myintent2.putExtra("channel", defaultport);
	    	    	    startService(myintent2);
	    	    	    myport = defaultport;  	
					  	if (myport == null) myport = ""; 
					  	
					  	// An empty channel or one equal to the service's SERVERPORT is labelled
					  	// "All". A port that is not numeric makes parseInt throw; the catch below
					  	// logs it, and the group and user labels are not updated.
					  	if (myport.length()<1 || Integer.parseInt(myport) == wifiservices.SERVERPORT)
					  	 btn_push_to_talka.setText("Hold to Talk to All");
					  	else 
					  		btn_push_to_talka.setText("Hold to Talk to " + myport);
					  	
					  	if (password == null) password = ""; 
		  			  	if (togroup == null) togroup = ""; 
		  			  	if (touser == null) touser = "";
		  			  	
		  			  	if(togroup.length()>1)
		  			  	{
			  	        	    group = togroup;
			  	        	    myintent2.putExtra("command", "SetProfile");
			  	                myintent2.putExtra("group", togroup);
			  	                myintent2.putExtra("password", password);
			  	                startService(myintent2);
		  			  	}

			  			if (togroup.length() < 1) btn_push_to_talkg.setText("Hold to Talk to group");
			  			else btn_push_to_talkg.setText("Hold to Talk to " + togroup);

			  			if (touser.length() < 1) btn_push_to_talkp.setText("Hold to Talk to user");
			  			else btn_push_to_talkp.setText(new String( "Hold to Talk to " + shortname(touser)));

	    	    	}
  				 } catch (Exception e) { Log.d(MSG_TAG,"12 "+e.toString());}
  				  
  			 
  				}
  			  break;
  			  default:
  			  break;
  			  }
  			} catch (Exception e) { Log.d(MSG_TAG,"12 "+e.toString());}
  	  		} else  {
    	    	  // Result was not OK, for example the user cancelled.
    	    	  try {

  			  // A cancelled profile screen still reloads the saved values, with defaults "HOME"
  			  // for the group and "4445" for the port, and pushes them to the service as if they
  			  // had been confirmed.
  			  if( requestCode == 723 ){
	  	        	    version = sp.getString("version", "0.00");
	  	        	    password = sp.getString("password", "");
	  	        	    group = sp.getString("group", "HOME");
	  	        	    togroup = group;
	  	        	    defaultport = sp.getString("port", "4445");


  	        	    myintent2.putExtra("command", "SetChannel");
  	        	    myintent2.putExtra("channel", defaultport);
    	    	    startService(myintent2);
    	    	    myport = defaultport;  	
				  	if (myport == null) myport = ""; 
				  	
				  	if (myport.length()<1 || Integer.parseInt(myport) == wifiservices.SERVERPORT)
				  	 btn_push_to_talka.setText("Hold to Talk to All");
				  	else 
				  		btn_push_to_talka.setText("Hold to Talk to " + myport);
				  	
				  	if (password == null) password = ""; 
	  			  	if (togroup == null) togroup = ""; 
	  			  	if (touser == null) touser = "";
	  			  	
	  			  	if(togroup.length()>1)
	  			  	{
		  	        	    group = togroup;
		  	        	    myintent2.putExtra("command", "SetProfile");
		  	                myintent2.putExtra("group", togroup);
		  	                myintent2.putExtra("password", password);
		  	                startService(myintent2);
	  			  	}

		  			if (togroup.length() < 1) btn_push_to_talkg.setText("Hold to Talk to group");
		  			else btn_push_to_talkg.setText("Hold to Talk to " + togroup);

		  			if (touser.length() < 1) btn_push_to_talkp.setText("Hold to Talk to user");
		  			else btn_push_to_talkp.setText(new String( "Hold to Talk to " + shortname(touser)));
			  	}

    	  } catch (Exception e)
    	  {
    		  Log.d(MSG_TAG,"12 "+e.toString());
    	  }
  	  		}
  	  }
    }
    
    
/**
 * Sends the SendBinary command with the file path and target user. An empty user comes from the
 * ALL choices and from the all-channel push-to-talk button. The END log line runs even when
 * startService threw.
 */
public void dosendbinaryapi(String filefullname, String user)
{
  try {
  	  myintent2.putExtra("command", "SendBinary");
  	  myintent2.putExtra("user", user);
  	  myintent2.putExtra("filename", filefullname);
      startService(myintent2);
		  }
		  catch (Exception e)
		  {
			  Log.d(MSG_TAG,"11 "+e.toString());
		  }        
		  Log.d(MSG_TAG,"END dosendbinary - filename="+filefullname+" user="+user);
}
    
/**
 * Handles a file received from the service, or one opened from the received list. Only the part of
 * the name after its last '/' is kept and placed in the walkietalkie folder: "/x/y/pic_5.jpg"
 * becomes "<storage>/walkietalkie/pic_5.jpg". The extension then picks the action.
 */
public void dogotbinary(String user, String filename, String from)
{
	String filefullname;
	Notification notification;
	
		  Log.d(MSG_TAG,"START dogotbinary - filename="+filename+" user="+user);
		  // Logs each entry of the service's user list, for diagnosis only.
		  for(int z=0; z<wifiservices.userlist.size(); z++)
			  Log.d(MSG_TAG,"START dogotbinary - userlist #"+z+"="+wifiservices.userlist.get(z));

		  if(filename.contains("/"))
			  filefullname = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +
			  "/walkietalkie/"+filename.substring(filename.lastIndexOf("/")+1);
		  else
			  filefullname = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +
			  "/walkietalkie/"+filename;

		  // This .3gp test, and the .jpg/.png and .txt tests, are case-sensitive. The later .wav,
		  // .mp4 and .mp3 tests lower-case the name first.
		  if (filefullname.endsWith(".3gp"))
		  {
    		// A sender name longer than one character triggers a notification and a toast. An
    		// empty sender, as from the received-files browser, skips both.
    		if (from.length() > 1)
  			{				
			  NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(
  			  Context.NOTIFICATION_SERVICE);
			
			
				NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext());
				notification = nBuilder
						.setContentIntent(pendingIntent2)
						    	   .setSmallIcon(R.drawable.icon)
				    	           .setWhen(System.currentTimeMillis())
							  	   .setContentTitle("Talking: "+from)
							  	   .setContentText("Talking: "+from)
							  	   .build();
	            // Auto-cancel removes the notification when it is tapped, and lights are added to
	            // the defaults.
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	            notification.defaults |= Notification.DEFAULT_LIGHTS;
	            notification.tickerText = "Talking: "+from;
				
			// Every received-file notification uses id 2, so each new one replaces the last.
			notificationManager.notify(2, notification);
    		Toast.makeText(getApplicationContext(), "Talking: "+from, Toast.LENGTH_SHORT).show();

  			}
			// Plays the clip now, or queues it if another clip is playing.
			playaudio(filefullname);
  		  }
		  else if (filefullname.endsWith(".jpg") || filefullname.endsWith(".png"))
		  {
    		if (from.length() > 1)
  			{				
			  NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(
  			  Context.NOTIFICATION_SERVICE);
			
			
				NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext());
				notification = nBuilder
						.setContentIntent(pendingIntent2)
						    	   .setSmallIcon(R.drawable.icon)
				    	           .setWhen(System.currentTimeMillis())
							  	   .setContentTitle("Picture from: "+from)
							  	   .setContentText("Picture from: "+from)
							  	   .build();
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	            notification.defaults |= Notification.DEFAULT_LIGHTS;
	            notification.tickerText = "Picture from: "+from;
				
			notificationManager.notify(2, notification);
    		Toast.makeText(getApplicationContext(), "Picture from: "+from, Toast.LENGTH_SHORT).show();
  			}


  		  // decodeFile returns null for a file it cannot decode, which leaves the image view
  		  // empty. The picture stays on screen until Back hides it in onKeyDown.
  		  BitmapFactory.Options options = new BitmapFactory.Options();
  		  Bitmap bm = BitmapFactory.decodeFile(filefullname, options);
  		  this.ivPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
  		  this.ivPicture.setImageBitmap(bm);
  		  this.ivPicture.setVisibility(ImageView.VISIBLE);
		  }
		  else if(filefullname.endsWith(".txt"))
		  {
			  if (from.length() > 1)
	  			{				
				  NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(
	  			  Context.NOTIFICATION_SERVICE);
				
				
	  				NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext());
	  				notification = nBuilder
	  						.setContentIntent(pendingIntent2)
	  						    	   .setSmallIcon(R.drawable.icon)
	  				    	           .setWhen(System.currentTimeMillis())
	  							  	   .setContentTitle("Text from: "+from)
	  							  	   .setContentText("Text from: "+from)
	  							  	   .build();
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					notification.tickerText = "Text from: "+from;
					
				notificationManager.notify(2, notification);
	    		Toast.makeText(getApplicationContext(), "Text from: "+from, Toast.LENGTH_SHORT).show();
	  			}

	        	 try{

					  // If the file is missing, tstr stays empty and the dialog still opens with
					  // an empty message.
					  String tstr="";
					  File yourFile = new File(filefullname);
					  if (yourFile.exists())
					  {
					  BufferedReader in = new BufferedReader(new FileReader(yourFile));
					  String str;
					  while ((str = in.readLine()) != null) {
					  // readLine strips line ends, so one "\n" is added back after every line,
					  // including the last.
					  tstr+= str + "\n";
					  }
					  in.close();
				}
					  
					  
					  new AlertDialog.Builder(this)
						.setTitle("Text from: "+from).setIcon(
				    			R.drawable.icon).setMessage(tstr).setPositiveButton("OK",
				    		new DialogInterface.OnClickListener() {
				    		    public void onClick(DialogInterface dialog, int whichButton) {
				    		    }
				    		}).show();
	        	 }
	        	 catch(Exception fnf)
	        	 {
	        		 Log.e(MSG_TAG, fnf.toString());
	        	 }

		  }
		  else if(filefullname.toLowerCase().endsWith(".wav"))
	    	{
	    	Log.v(MSG_TAG, "Calling playaudio() for: " + filefullname);
			playaudio(filefullname);
	    	}
	    	else if(filefullname.toLowerCase().endsWith(".mp4"))
	    	{
	    	Log.v(MSG_TAG, "Calling default handler for file: " + filefullname);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse("file://" + filefullname);
			intent.setDataAndType(data, "video/mp4");
			try {
			    startActivity(intent);
			} catch (ActivityNotFoundException ex) {
			    Log.e(MSG_TAG, "No Application Available to View MP4");
			}
	    	}
	    	else if(filefullname.toLowerCase().endsWith(".mp3"))
	    	{
	    	Log.v(MSG_TAG, "Calling default handler for file: " + filefullname);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse("file://" + filefullname);
			intent.setDataAndType(data, "audio/mp3");
			try {
			    startActivity(intent);
			} catch (ActivityNotFoundException ex) {
			    Log.e(MSG_TAG, "No Application Available for MP3");
			}
	    	}
	    	else if(filename.toLowerCase().endsWith(".pdf"))
	    	{
	    	Log.v(MSG_TAG, "Calling default handler for file: " + filefullname);
			// Unlike the other viewer branches, this one checks that the file exists before
			// starting a viewer.
			File file = new File(filefullname);
			if (file.exists()) {
			    Uri path = Uri.fromFile(file);
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setDataAndType(path, "application/pdf");
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    try {
				startActivity(intent);
			    }
			    catch(ActivityNotFoundException ex) {
				Log.e(MSG_TAG, "No Application Available to View PDF");
			    }
			} else {
			    Log.e(MSG_TAG, "File Not Found: " + filename);
			}
	    	}
	    	else
	    	{
	    	Log.v(MSG_TAG, "Attempting to call default handler for file: " + filefullname);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse("file://" + filefullname);
			// No MIME type is set, so the system resolves a handler from the URI alone.
			intent.setData(data);
			try {
			    startActivity(intent);
			} catch (ActivityNotFoundException ex) {
			    Log.e(MSG_TAG, "No Application Available to View " + filefullname);
			}
	    	}
		  Log.d(MSG_TAG,"END dogotbinary - filename="+filename+" user="+user);

}

	/**
	 * The isPlaying check keeps a new clip from cutting off the one being played.
	 */
	void playaudio(String filename)
	{
		// while the previous clip plays, the next one waits in the queue; each clip's end starts the next
		if (mediaplayer.isPlaying()) { audioqueue.add(filename); return; }

		try
    	{
			// Releasing the old player before deleting its file ensures the file is no longer in
			// use. Played clips are removed from storage this way when the next one starts.
			if (mediaplayer!=null)
    		{
    			mediaplayer.release();
    			mediaplayer=null;
    			if(sFilePlaying.length()>1)
       			 {
        		  	File f=new File(sFilePlaying);
        		 	f.delete();
        		 	if (f.exists()) Log.e(MSG_TAG, "playPTTTask() could not delete: "+sFilePlaying);
       			 }      			
    		}
			// Recorded before playback starts, so the next call can delete this file.
			sFilePlaying=filename;
			mediaplayer = new MediaPlayer();
			mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// When a clip ends, the oldest queued clip starts. remove(0) makes the queue first
				// in, first out.
				public void onCompletion(MediaPlayer mp) { if (audioqueue.size() > 0) playaudio(audioqueue.remove(0)); }
			});
	    	mediaplayer.setDataSource(filename);
 
			mediaplayer.setVolume(1,1);
    		// prepare is synchronous. On an IOException the new player is never started, and the
    		// failure is only logged.
    		mediaplayer.prepare();
    		mediaplayer.start();
    	}
    	catch (IOException e1)
    	{
    		Log.e(MSG_TAG,"playaudio() mediaplayer.prepare() failed.  "+e1.getMessage());
    	}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        try
        {
        	// Builds a sample picture path only to get its parent folder and create the
        	// walkietalkie directory before any file is saved there.
        	path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/walkietalkie/pic_"+(new Date()).getTime()+".jpg";
            File newFile = new File(path);
            File parentDir = newFile.getParentFile();
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                Log.e(MSG_TAG, "Path to file could not be created.");
            }
		  }
		  catch (Exception e)
		  {
			  Log.e(MSG_TAG,e.toString());
		  }

		setContentView(R.layout.main);
		
		// Loads the ad banner. onPause, onResume and onDestroy drive its lifecycle.
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		

		// Creates the receiver once. onDestroy unregisters this same instance.
		if (receiver==null)
            receiver = new myreceiver();
        
        try
        {
		Thread.sleep(250);
        }catch (InterruptedException e) {}

        // Both broadcasts are accepted only from senders that hold the
        // "simple.simon.walkietalkie.BROADCAST" permission.
        registerReceiver(receiver, new IntentFilter("wifi.walkietalkie.BINARY"), "simple.simon.walkietalkie.BROADCAST", null);		
        registerReceiver(receiver, new IntentFilter("wifi.walkietalkie.RESULTS"), "simple.simon.walkietalkie.BROADCAST", null);		

        try
        {
        	myintent2 = new Intent();
	        // The explicit component sends every command to the wifiservices service.
	        myintent2.setComponent(new ComponentName("simple.simon.walkietalkie", "simple.simon.walkietalkie.wifiservices"));
	        myintent2.putExtra("command", "StartService");
	        ComponentName res = startService(myintent2);
	        if (res == null) Log.d(MSG_TAG,"error res is null");
	        else Log.d(MSG_TAG,res.toString());
	        
	        // GetProfile is answered by a RESULTS broadcast with msgtype "GetProfile". The
	        // receiver then sets the group label.
	        myintent2.putExtra("command", "GetProfile");
	        startService(myintent2);  
        }
        catch (Exception e) 
	    { Log.d(MSG_TAG,"error res is exception"); }

		  // One listener serves every button and tells them apart by identity. Returning false
		  // lets the buttons keep their normal pressed and click handling.
		  touchListener = new View.OnTouchListener()
			{
					 	 public boolean onTouch(View v, MotionEvent event)
							{					
							 	if (v == btn_push_to_talka)
							 	{
							 		// Pressing starts a recording and releasing stops it and sends
							 		// it. pushtotalk is created below, before any button gets this
							 		// listener, so it exists by the first touch.
							 		if (event.getAction() == MotionEvent.ACTION_DOWN) {
							            btn_push_to_talka.setText("Release to Send");
							            Log.i(MSG_TAG, "MotionEvent.ACTION_DOWN pushtotalk.start()");
							            pushtotalk.start();
							        } else if (event.getAction() == MotionEvent.ACTION_UP) {
							    	  	// Restores the channel label with the same "All" rule used
							    	  	// elsewhere, with a null check added.
							    	  	if (myport == null || myport.length()<1 || Integer.parseInt(myport) == wifiservices.SERVERPORT)
							    	  	 btn_push_to_talka.setText("Hold to Talk to All");
							    	  	else 
							    	  		btn_push_to_talka.setText("Hold to Talk to " + myport);
							            Log.i(MSG_TAG, "MotionEvent.ACTION_UP pushtotalk.stop()");
							            // The empty user sends the clip to everyone on the
							            // channel.
							            pushtotalk.stop("");
							        }
							 	}

							 	if(v==channelup)
							 	{
							 		if (event.getAction()==MotionEvent.ACTION_UP) {
			  	        	    // Asks the service to step the channel, then asks for the new
			  	        	    // channel. The reply arrives as a GetChannel broadcast that
			  	        	    // relabels the "All" button.
			  	        	    myintent2.putExtra("command", "SetChannel");
			  	        	    myintent2.putExtra("channel", "up");
			    	    	    startService(myintent2);
			  	        	    myintent2.putExtra("command", "GetChannel");
			    	    	    startService(myintent2);
								}
							 	}
							 	if(v==channeldown)
							 	{
							 		if (event.getAction()==MotionEvent.ACTION_UP) {
			  	        	    myintent2.putExtra("command", "SetChannel");
			  	        	    myintent2.putExtra("channel", "down");
			    	    	    startService(myintent2);
			  	        	    myintent2.putExtra("command", "GetChannel");
			    	    	    startService(myintent2);
								}	
							 	}
							 	if(v==personpick)
							 	{
							 		if (event.getAction()==MotionEvent.ACTION_UP)
							 		   douserlistperson();
							 	}
							 	if(v==grouppick)
							 	{
							 		if (event.getAction()==MotionEvent.ACTION_UP)
							 		   douserlistgroup();
							 	}
							 	if (v == btn_push_to_talkp)
							 	{
							 		if (event.getAction() == MotionEvent.ACTION_DOWN) {
							            btn_push_to_talkp.setText("Release to Send");
							            Log.i(MSG_TAG, "MotionEvent.ACTION_DOWN pushtotalk.start()");
							            pushtotalk.start();
							        } else if (event.getAction() == MotionEvent.ACTION_UP) {
							    	    // Restores the label with the shortened current target
							    	    // user, then sends the clip to that user.
							    	    btn_push_to_talkp.setText("Hold to Talk to "+shortname(touser));
							            Log.i(MSG_TAG, "MotionEvent.ACTION_UP pushtotalk.stop()");
							            pushtotalk.stop(touser);
							        }
							 	}
							 	if (v == btn_push_to_talkg)
							 	{
							 		if (event.getAction() == MotionEvent.ACTION_DOWN) {
							            btn_push_to_talkg.setText("Release to Send");
							            Log.i(MSG_TAG, "MotionEvent.ACTION_DOWN pushtotalk.start()");
							            pushtotalk.start();
							        } else if (event.getAction() == MotionEvent.ACTION_UP) {
							    	    // Sends the clip to the current target group.
							    	    btn_push_to_talkg.setText("Hold to Talk to "+togroup);
							            Log.i(MSG_TAG, "MotionEvent.ACTION_UP pushtotalk.stop()");
							            pushtotalk.stop(togroup);
							        }
							 	}
							 	if(v==btn_send)
							 	{
							 		if (event.getAction()==MotionEvent.ACTION_UP)
							 		{
							 			// Acts on release so that a single tap sends the typed
							 			// text once.
							 			dosendtext();
							        }

							 	}

							 	return false;
							}		
			};

            Log.d(MSG_TAG,"start 3");

			// Must exist before the listener can fire, which is ensured because the buttons are
			// attached after this line.
			pushtotalk = new PushToTalk();
			  
				btn_push_to_talka=(Button) findViewById(R.id.btn_push_to_talka);
				btn_push_to_talka.setOnTouchListener(touchListener);

				btn_push_to_talkg=(Button) findViewById(R.id.btn_push_to_talkg);
				btn_push_to_talkg.setOnTouchListener(touchListener);
				
				btn_push_to_talkp=(Button) findViewById(R.id.btn_push_to_talkp);
				btn_push_to_talkp.setOnTouchListener(touchListener);

				channelup=(Button) findViewById(R.id.channelup);
				channelup.setOnTouchListener(touchListener);

				channeldown=(Button) findViewById(R.id.channeldown);
				channeldown.setOnTouchListener(touchListener);

				grouppick=(Button) findViewById(R.id.grouppick);
				grouppick.setOnTouchListener(touchListener);

				personpick=(Button) findViewById(R.id.personpick);
				personpick.setOnTouchListener(touchListener);
				
				btn_send=(Button) findViewById(R.id.send_btn);
				btn_send.setOnTouchListener(touchListener);
				
				msg_txt=(EditText)findViewById(R.id.msg_txt);
			  
				Log.d(MSG_TAG,"start 4");


			  
			  // Used by dogotbinary for received pictures and hidden again by Back.
			  ivPicture = (ImageView)findViewById(R.id.ivPicture);
				sp = PreferenceManager.getDefaultSharedPreferences(this);
				
				try {
					
					// Logs every saved preference.
					Log.e(MSG_TAG, sp.getAll().toString());
	        	    version = sp.getString("version", "0.00");
	        	    password = sp.getString("password", "");
	        	    group = sp.getString("group", "HOME");
	        	    defaultport = sp.getString("port", "4445");

	        	    // Pushes the saved channel to the service on startup.
	        	    myintent2.putExtra("command", "SetChannel");
	        	    myintent2.putExtra("channel", defaultport);

	    	    startService(myintent2);
	    	    myport = defaultport;  	
			  	if (myport == null) myport = ""; 
			  	
			  	if (myport.length()<1 || Integer.parseInt(myport) == wifiservices.SERVERPORT)
			  	 btn_push_to_talka.setText("Hold to Talk to All");
			  	else 
			  		btn_push_to_talka.setText("Hold to Talk to " + myport);
				  	
				  	// The target group starts from the saved group. touser is not read from
				  	// preferences here, so its label reads "user" unless the static field already
				  	// holds a value.
				  	togroup = group;
				  	if (togroup == null) togroup = ""; 
				  	if (touser == null) touser = "";
				  	// Any exception in this block is swallowed, so a non-numeric saved port can
				  	// skip the group push and the label updates.
				  	if (password == null) password = "";
				  	
				  	if(togroup.length()>1)
				  	{
	  	        	    group = togroup;
	  	        	    myintent2.putExtra("command", "SetProfile");
	  	                myintent2.putExtra("group", togroup);
	  	                myintent2.putExtra("password", password);
	  	                startService(myintent2);
				  	}

		  			if (togroup.length() < 1) btn_push_to_talkg.setText("Hold to Talk to group");
		  			else btn_push_to_talkg.setText("Hold to Talk to " + togroup);

		  			if (touser.length() < 1) btn_push_to_talkp.setText("Hold to Talk to user");
		  			else btn_push_to_talkp.setText(new String( "Hold to Talk to " + shortname(touser)));

				}
				catch (Exception e) 
					{
					}

			    // Keeps the keyboard hidden until the message box is touched.
			    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			    // No saved version means a first run. Default port and group are written, the
			    // current version is stored, and the profile screen opens under request code 723.
			    if(version.equals("0.00"))
			    {

			    	SharedPreferences.Editor spe = sp.edit();
			    	
			    	spe.putString("port", "4445");
			    	spe.putString("group", "HOME");
			    	
      			    version = getString(R.string.version);
      			    spe.putString("version", version);
      			    spe.commit();

    	    	   startActivityForResult(new Intent(this, wifipreferences.class),723);
    	   }
    	   else
    	   {
 		  	// After an update, the new version is saved and the about dialog is shown, once per
 		  	// version change.
 		  	if (!version.equals(getString(R.string.version)))
    		  {
   			    version = getString(R.string.version);
			    SharedPreferences.Editor spe = sp.edit();
  			    spe.putString("version", version);
			    spe.commit();

    			openAboutDialog();
			}

    	   }

		
		// Kept in a field so onDestroy can cancel all of this app's notifications.
		notificationManager = (NotificationManager) getSystemService(
		Context.NOTIFICATION_SERVICE);

		notification2 = new Notification(R.drawable.icon, "Walkie Talkie", System.currentTimeMillis());
		notificationIntent2 = new Intent(this,simple.simon.walkietalkie.WifiwalkietalkieActivity.class);
		// Request code 0 and flags 0. dogotbinary attaches this intent to every received-file
		// notification.
		pendingIntent2 = PendingIntent.getActivity(this, 0, notificationIntent2, 0);

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(
		          Context.NOTIFICATION_SERVICE);
		
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext());
			Notification notification = nBuilder
					.setContentIntent(pendingIntent2)
					    	   .setSmallIcon(R.drawable.icon)
			    	           .setWhen(System.currentTimeMillis())
						  	   .setContentTitle("Walkie Talkie")
						  	   .setContentText("Walkie Talkie")
						  	   .build();
		  	notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.tickerText = "Walkie Talkie";
			
		  
	}



	/**
	 * Deletes leftover push-to-talk recordings named ptt_*.3gp, first in the storage root and then
	 * in the walkietalkie folder.
	 */
	public void CleanUpFiles()
	{
        try
        {
        	Log.d(MSG_TAG,"onDestroy() delete "+Environment.getExternalStorageDirectory().getAbsolutePath()+"/ptt_*.3gp");
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/");
			// listFiles returns null for a folder that is missing or unreadable. The loop then
			// throws, the catch shows a toast, and any remaining deletions are skipped.
			for (File ff: folder.listFiles())
			{
				if (ff.getName().startsWith("ptt_") && ff.getName().endsWith(".3gp"))
				{
					Log.d(MSG_TAG,"deleting: "+ff.getName());
					ff.delete();
				}			
			}
        	Log.d(MSG_TAG,"onDestroy() delete "+Environment.getExternalStorageDirectory().getAbsolutePath()+"/walkietalkie/ptt_*.3gp");

            folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/walkietalkie/");
			for (File ff: folder.listFiles())
			{
				if (ff.getName().startsWith("ptt_") && ff.getName().endsWith(".3gp"))
				{
					Log.d(MSG_TAG,"deleting: "+ff.getName());
					ff.delete();
				}			
			}

        }
        catch (Exception e)
        {
      	  Log.d(MSG_TAG,"cleanup 5");
      	  Log.d(MSG_TAG,e.toString());
      	  Toast.makeText(this, "PTT temp file error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Teardown order: stop receiving broadcasts, release the player, delete recordings, tell the
	 * service to stop, cancel notifications, then free the ad view.
	 */
	@Override
	public void onDestroy() {
		this.unregisterReceiver(this.receiver);
		if (mediaplayer != null) mediaplayer.release();
        CleanUpFiles();
		
		myintent2.putExtra("command", "StopService");
	    startService(myintent2);

		if (notificationManager != null) notificationManager.cancelAll();


		mAdView.destroy();
	    super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first closes a visible picture. Otherwise it asks before finishing, because
	    // finishing stops the service and receiving ends.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ivPicture.getVisibility()==ImageView.VISIBLE)
			{
				ivPicture.setVisibility(ImageView.INVISIBLE);
				return true;
			}
	          new AlertDialog.Builder(this)
              .setTitle("Exit Walkie Talkie!?" ).setIcon(
              R.drawable.icon).setMessage("Quit and remove program from memory? To continue receiving messages Cancel and use HOME button instead of BACK arrow.").setPositiveButton("YES",
      	                          new android.content.DialogInterface.OnClickListener() {
      	                             public void onClick(DialogInterface dialog, int whichButton) {
      	                                  finish();
      	                             }
      	                       }).setNegativeButton("NO",
      	                          new android.content.DialogInterface.OnClickListener() {
      	                             public void onClick(DialogInterface dialog, int whichButton) {
      	                             }
      	                      }).show();
      	          
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The three user-list launchers differ only in the "type" extra and request code.
	 * onActivityResult handles 444, 555 and 666 in one branch.
	 */
	public void douserlist()
	{
	  Intent intent = new Intent(this, Userlist.class);
	  intent.putExtra("type", "all");
	  this.startActivityForResult(intent, 666);
	}
	public void douserlistgroup()
	{
	  Intent intent = new Intent(this, Userlist.class);
	  intent.putExtra("type", "group");
	  this.startActivityForResult(intent, 555);
	}
	public void douserlistperson()
	{
	  Intent intent = new Intent(this, Userlist.class);
	  intent.putExtra("type", "person");
	  this.startActivityForResult(intent, 444);
	}
	
	
	/**
	 * The "send" browser returns 888, which leads to the send dialog. dofilelist opens the
	 * "received" browser, which returns 999, and the chosen file is opened locally.
	 */
	public void dofile()
	{
	  Intent intent = new Intent(this, FileBrowser.class);
	  intent.putExtra("type", "send");
	  this.startActivityForResult(intent, 888);
	}
	public void dofilelist()
	{
	  Intent intent = new Intent(this, FileBrowser.class);
	  intent.putExtra("type", "received");
	  this.startActivityForResult(intent, 999);
	}
	public void dopict()
	{
		// No output file is given, so the result carries only the small bitmap saved in the 777
		// branch.
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(imageCaptureIntent, 777);

	}
	
    public void dosendtext()
    {
    	// Empty text is ignored, so no empty file is written or sent.
    	if (msg_txt.getText().toString().equals("")) return;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

   	   final String tstr = msg_txt.getText().toString();
       
   	    // Each message is saved as its own timestamped .txt file, which the receiving side shows
   	    // in a dialog.
   	    final String filename = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/walkietalkie/txt_"+(new Date()).getTime()+".txt";
   	    try
   	    {
   	    	  FileOutputStream fileOutputStream = new FileOutputStream(filename);
    	      fileOutputStream.write(tstr.getBytes());
    	      fileOutputStream.close();
    	}
    	catch (Exception e)
    	{
    		// A failed write is only logged. The dialog still offers the path for sending.
    		Log.d(MSG_TAG,e.toString());
    	}

		new AlertDialog.Builder(this)
		.setTitle("Send "+tstr+" to:").setIcon(
        R.drawable.icon).setMessage("Send to ALL, GROUP or PERSON?").setPositiveButton("ALL",
	new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
	    dosendbinaryapi(filename,"");
        }
    }).setNegativeButton(togroup,
	new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
	    dosendbinaryapi(filename,togroup);
        }
    }).setNeutralButton(shortname(touser),
	new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
	    dosendbinaryapi(filename,touser);
        }
	}).show();
	
    // The box is cleared straight away, before the user picks a destination.
    msg_txt.setText("");

    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   boolean supRetVal = super.onCreateOptionsMenu(menu);
	   {
	       // Adds each entry as a submenu with its own id, which onOptionsItemSelected matches.
	       menu.addSubMenu(0, MENU_USER , 0, "Profile").setIcon(android.R.drawable.ic_menu_preferences);
	       menu.addSubMenu(0, MENU_PICT , 0, "Take Pic").setIcon(android.R.drawable.ic_menu_camera);
	       menu.addSubMenu(0, MENU_FILE , 0, "Send File").setIcon(android.R.drawable.ic_menu_gallery);
	       menu.addSubMenu(0, MENU_HELP , 0, "Help").setIcon(R.drawable.ic_menu_about);
	       menu.addSubMenu(0, MENU_FILES , 0, "Files").setIcon(android.R.drawable.ic_menu_agenda);
	   }
       return supRetVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean supRetVal = false;
	   Uri uri;  
        // Each case starts its action and then returns the superclass result.
        switch (item.getItemId()) {
        case MENU_FILE:
        	dofile();
            supRetVal = super.onOptionsItemSelected(item);
            break;
        case MENU_FILES:
        	dofilelist();
            supRetVal = super.onOptionsItemSelected(item);
            break;
        case MENU_PICT:
        	dopict();
            supRetVal = super.onOptionsItemSelected(item);
            break;
        case MENU_HELP:
 			uri = Uri
					.parse("http://walkie-help.example/wifiwalkietalkie.htm");

			startActivity(new Intent(Intent.ACTION_VIEW, uri));
            supRetVal = super.onOptionsItemSelected(item);
        	break;
        case MENU_USER:
    	    // Opens the profile screen under code 723. onActivityResult applies the returned
    	    // values, or reloads saved ones on cancel.
    	    startActivityForResult(new Intent(this, wifipreferences.class) , 723);
            supRetVal = super.onOptionsItemSelected(item);
            break;
        default:
            supRetVal = super.onOptionsItemSelected(item);
            break;
        }

        return supRetVal;
	}

	/**
	 * Builds the about dialog from the aboutview layout with the startfree text hidden. Any
	 * failure is only logged.
	 */
	private void openAboutDialog() {
		try {
			LayoutInflater li = LayoutInflater.from(this);
			View view = li.inflate(R.layout.aboutview, null);
			TextView tv = (TextView)view.findViewById(R.id.startfree);
			tv.setVisibility(View.GONE);
			new AlertDialog.Builder(this).setTitle(
					getString(R.string.app_name)).setView(view).setNegativeButton(
					"Close", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).show();
		} catch (Exception e) { Log.d(MSG_TAG, e.toString()); }
	}
	
	/**
	 * Turns service broadcasts into screen updates. BINARY carries a received file, and RESULTS
	 * carries a reply whose msgtype names the command that was answered.
	 */
	public class myreceiver  extends BroadcastReceiver 
	{
		@Override
	    public void onReceive(Context context,Intent intent) 
		    {
			try
			{
			  if ( intent.getAction().equals("wifi.walkietalkie.BINARY") )	
			  {
			    // new String(...) throws on a missing user or filename extra. The catch below logs
			    // this, and the file is not handled.
			    dogotbinary(
		    		new String(intent.getStringExtra("user")),
		    		new String(intent.getStringExtra("filename")),
		    		intent.getStringExtra("from")
			    			);
			  }
			  else if ( intent.getAction().equals("wifi.walkietalkie.RESULTS") )	
			  {
					Log.d(MSG_TAG,"got results: "+intent.getExtras().getString("result"));
					// GetProfile returns the group. An empty result shows a warning and the
					// generic group label.
					if (intent.getExtras().getString("msgtype").equals("GetProfile"))
					{
						Bundle b = intent.getExtras();
						togroup = b.getString("result");
						if (togroup == null) togroup=""; 
						group = togroup;
						if (togroup.length() < 1) 
						{
							Toast.makeText(getApplicationContext(), "Warning: no group set yet!", Toast.LENGTH_LONG).show();	
							btn_push_to_talkg.setText("Hold to Talk to group");
						}
			  			else btn_push_to_talkg.setText("Hold to Talk to " + togroup);
					}
					else if (intent.getExtras().getString("msgtype").equals("GetChannel"))
					{
						Bundle b = intent.getExtras();
						// GetChannel returns the current channel, which is labelled with the same
						// "All" rule as on startup.
						myport = b.getString("result");

						if (myport == null) myport=""; 
			  			if (myport.length()<1 || Integer.parseInt(myport) == wifiservices.SERVERPORT)
						 btn_push_to_talka.setText("Hold to Talk to All");
					   	 else 
					  		btn_push_to_talka.setText("Hold to Talk to " + myport);
					}
			  }
			}
			catch (Exception e)
			{
				Log.d(MSG_TAG,"1 "+e.toString());				
			}
		    }

		
		
		
	}

	   myreceiver receiver;
	   private View.OnTouchListener touchListener;
	   /**
	    * Current channel as text. It is compared with wifiservices.SERVERPORT to decide whether
	    * the talk-to-all label reads "All".
	    */
	   static String myport = "";
	   static String group;
	   public static final boolean freeversion = false;
	   
	    public static final String MSG_TAG = "wifiwalkietalkie";


	    
	    /**
	     * Records one push-to-talk clip per press into a new timestamped .3gp file. start must
	     * come before stop, and stop sends the finished file.
	     */
	    public class PushToTalk
	    {
	    	String path;
			private MediaRecorder recorder;

			public PushToTalk()
			{
				path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/walkietalkie/ptt_"+(new Date()).getTime()+".3gp";
				
		        String state = android.os.Environment.getExternalStorageState();
		             
		        // An unmounted card is reported, but construction goes on, and later recordings
		        // may fail in prepare.
		        if(!state.equals(android.os.Environment.MEDIA_MOUNTED))  {
		            Toast.makeText(getApplicationContext(), "SD Card is not mounted.  It is " + state + ".", Toast.LENGTH_LONG).show();
		            Log.e(MSG_TAG, "SD Card is not mounted.");
		        }

		        // make sure the directory we plan to store the recording in exists
		        File directory = new File(path).getParentFile();
		        if (!directory.exists() && !directory.mkdirs()) {
		            Toast.makeText(getApplicationContext(), "Path to file could not be created.", Toast.LENGTH_LONG).show();
                    Log.e(MSG_TAG, "Path to file could not be created.");
		        }

			}
			
			public void start()
	    	{

				// A new path for each press keeps a clip that is still being sent from being
				// overwritten by the next one.
				path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/walkietalkie/ptt_"+(new Date()).getTime()+".3gp";
				
		    	recorder = new MediaRecorder();
	        	// MediaRecorder needs this order: source, output format, output file, then
	        	// encoder, all before prepare.
	        	recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		        recorder.setOutputFile(path);
		        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		        
	    		try {
					// If prepare fails, the recorder is released and set to null. The following
					// stop then throws on the null recorder, is caught, and sends nothing.
					recorder.prepare();
				} catch (IOException e) {
	    			Log.e(MSG_TAG,"PushToTalk() recorder.prepare() failed");
	    			recorder.release();
	    			recorder = null;
	    			return;
				}
	    		recorder.start();
	    	}
	    	
	    	 public void stop(String user)
	    	 {	    		
	    			try {
	    				// MediaRecorder.stop throws if no audio was captured, for example on a
	    				// very short press. The catch releases the recorder, and the clip is not
	    				// sent.
	    				recorder.stop();
		    			recorder.reset();
		    			recorder.release();
		    			recorder = null;
	    				Log.d(MSG_TAG,"sending: "+path);
	    				// The clip is handed off only after the recorder is released, so the file
	    				// is complete when the service reads it.
	    				dosendbinaryapi(path,user);
	    			}
	    	    	catch (Exception eee)
	    	    	{
	    	    		Log.e(MSG_TAG,".stop() Exception: " + eee.getMessage());
	    	    		if (recorder != null) { recorder.release(); recorder = null; }
	    	    	}
	    	 }
	    }

	    PushToTalk pushtotalk;
	    ImageView ivPicture;

	/**
	 * Current push-to-talk targets. They are static and public, and the dialogs, button labels and
	 * onActivityResult all read them.
	 */
	public static String togroup="",touser="";
	private AdView mAdView;

		@Override
		protected void onPause() {
			// Pauses ad loading while the screen is hidden. onResume resumes it.
			mAdView.pause();
			super.onPause();
		}

		   /** Called when the activity is resumed. */
		   @Override
		   protected void onResume() {
		       super.onResume();
		       mAdView.resume();
		   }

}
