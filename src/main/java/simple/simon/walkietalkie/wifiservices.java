/*
 * Runs a UDP walkie-talkie service that broadcasts files and presence notices to every device on
 * the local Wi-Fi subnet and reassembles files received from peers. apisendbinary splits a file
 * into header-prefixed chunks, and dosendbinarypacket queues each chunk in sendlist and records it
 * in ignorelist; sendTask broadcasts the head of sendlist every 250 ms. receiveudp copies each
 * foreign datagram into receivelist, and receiveTask drains that list. It drops echoes of queued
 * packets, relays each new packet once, rebuilds chunked files per transfer and updates userlist
 * from sign-on packets, which heartbeatTask sends every minute. The shared lists are guarded by
 * locking the service instance, and onCreate must build the socket before the threads start.
 */
package simple.simon.walkietalkie;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

public class wifiservices  extends Service { 

  static String profileemail = new String("");
  static String profilegroup = new String("");
	static String profilepassword = "";
  /**
   * Replaced in onCreate by the MAC, device id and Android id joined together; it goes out as the
   * sender field of every chunk and is part of the receiver's transfer key.
   */
  static String imei = new String("");
  public static final String MSG_TAG = "wifiwalkietalkie" ;
  /**
   * Holds names learned from sign-ons and chunk headers plus the own group, kept sorted by icc and
   * saved one per line in "wifiuserlist".
   */
  public static ArrayList<String> userlist = new ArrayList<String>();
  public static final int SERVERPORT = 4445 ;
  /**
   * Sets the payload bytes per full chunk, with the text header added on top; the receiver reads
   * into a 13000-byte buffer, so the header must stay under 2000 bytes for a full chunk to arrive
   * whole.
   */
  public static final int PACKETSIZE = 11000 ;
  /**
   * Serves as both the local bind port and the destination port of every broadcast, so only peers
   * on the same channel hear each other.
   */
  public static  int myport = SERVERPORT ;
  NotificationManager notificationManager;
  Notification notification;
  Intent notificationIntent;
  PendingIntent pendingIntent;
  WifiInfo info;
  WifiManager wifi ;
  private PowerManager.WakeLock mWakeLock;
  private WifiManager.WifiLock wifiLock = null;
  private WifiManager.MulticastLock multicastLock = null;
  MessageDigest md;
  /**
   * Holds the 16-byte MD5 of the password, used as a repeating XOR key; it stays null until a
   * password is set or loaded.
   */
  byte [] mdbytes = null;
  int heartbeattime = 60000 ; // send heartbeat every 60 seconds
  int receivedelaytime=5000 ;  // 5 seconds
  IgnoreCaseComparator icc = new IgnoreCaseComparator() ;

  String imsi = new String("");
  String androidid = new String("");
  String phonenumber = new String("");
  String mac = new String("");
  int messagenumber = 0 ;
  /**
   * Shared as the read buffer by loadsettings and by receiveudp's reused DatagramPacket;
   * loadsettings runs in onCreate before receiveudp starts.
   */
  byte[] _buffer = new byte[13000] ;
  byte[] totalbinarymessage = null ;
  int[] totalbinarypackets = null ;
  /**
   * Both maps are keyed by the transfer string built in receiveTask, so partial files from
   * different senders or with different names are kept apart until complete.
   */
  HashMap<String, byte[]> binarymessages = new HashMap<String, byte[]>() ;
  HashMap<String, int[]> binarypacketlists = new HashMap<String, int[]>() ;
  int totalbinarymessagecomplete = 0 ;
  /**
   * Only slots 1 and 2 are written, by apisendbinary.
   */
  String[] mybinary = {"", "", "", "", "", "", "", "", "", ""};
  /**
   * Holds the split header of the chunk being handled: code, file name, total length, 1-based
   * packet number, packet count, chunk size, sender id, sender email, target address and the "*"
   * terminator.
   */
  String[] thisbinary = {"", "", "", "", "", "", "", "", "", ""};
  DatagramSocket socket = null ;
  InetAddress inetAddress ;
  /**
   * Overwritten by getBroadcastAddress with this device's own IPv4 address; receiveudp compares
   * each sender against it to drop this device's own broadcasts.
   */
  String saveSERVERIP = new String("192.168.1.114");
  int terminating = 0 ;
  int sendtime = 250 ;  // time between sends, in milliseconds
  int receivetime = 50;  // time between receive loops, in milliseconds
  static String path ;
  /**
   * echolist runs parallel to sendlist and holds how many more sends each entry gets after the
   * current one: 1 for own packets, 0 for relayed ones.
   */
  public ArrayList<Integer> echolist = new ArrayList<Integer>() ;
  public ArrayList<byte[]> sendlist = new ArrayList<byte[]> () ;
  public ArrayList<byte[]> receivelist = new ArrayList<byte[]> () ;
  public ArrayList<byte[]> ignorelist = new ArrayList<byte[]> () ;
  
  
//get email address
public String getEmail()
{
  // Returns the first Google account name containing "@"; if none has one it returns the last name
  // seen, and it returns an empty string when there are no accounts or the lookup throws.
  String retstr = new String("") ;
  try
  {
    Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
    for (Account account : accounts)
    {
      retstr= account.name ;
      if (retstr.contains("@"))
      {
        break ;
      } // end if@
    }  // end for
  } //end try
  catch (Exception eae2)
  {
    Log.d(MSG_TAG, "email get failed: " + eae2.toString()) ;
	  
  } // end catch
  Log.d(MSG_TAG, "email=" + retstr);
  return retstr ;
} // end getemail

  /**
   * Stores the new group and password, recomputes the XOR key from the password bytes in the
   * platform charset, then calls savesettings, which also queues a sign-on packet.
   */
  public void apisetprofile(String profilegroup2,  String profilepassword2)
  {
    profilegroup = profilegroup2 ;
    profilepassword = profilepassword2 ;
		
    try   {
      md = MessageDigest.getInstance("MD5");
      md.update(profilepassword.getBytes(), 0, profilepassword.getBytes().length);
      mdbytes = md.digest();
    }
    catch (Exception eapps)   {
				
    }
    savesettings() ;
  } // end setprofile

  /**
   * Rebinding is enough for receiving, because receiveudp reads the socket field afresh on every
   * loop.
   */
  public void apisetchannel(int channel)   {
    Log.d(MSG_TAG, "api setport: " + channel) ;
    myport = channel ;
    makesocket() ;
  } // end setport
		
  
  /**
   * "up" and "down" step the port by one; any other text must parse as an integer, otherwise the
   * exception goes up to onStartCommand's catch with no rebind done.
   */
  public void apisetchannel(String channel)   {
    if (channel.equals("up"))
    {
      myport++ ;
  	} // end up
    else if (channel.equals("down"))
    {
      myport-- ;
   	} // end down
    else
    {
    	myport = Integer.parseInt(channel) ;
    } // end else
		
    makesocket() ;
  } // end setport

  public String apigetprofile()   {
    return profilegroup ;
  } // end getprofile

      
  /**
   * Reads the whole file into memory and queues it as chunks whose text header holds code, name,
   * length, packet number, packet count, chunk size, id, email, address and a "*" line. Every
   * chunk but the last is full size and is followed by a one-second pause.
   */
  public void apisendbinary(String address, String filename) 
  {
    try
    {
      File myfile = new File(filename);
      byte[] msg = new byte[(int) myfile.length()];
      try   {
        FileInputStream fIn = new FileInputStream(myfile);
        fIn.read(msg);
        fIn.close();
      }
      catch (Exception eab)    {
        Log.d(MSG_TAG, "read binary file error: " + eab.toString()) ;
      }
			
      String code = new String("*") ;

      // encode?
      if (address.length() > 1 && profilepassword.length() > 0)  {
 				  code = new String("^") ;
 				  for (int z=0; z<msg.length; z++) {
 				    msg[z] = (byte) (msg[z] ^ mdbytes[z % mdbytes.length]) ;
 				  } // end for
      } // end if
      // Only the base name travels, so the receiver never sees the sender's directory.
      if (filename.contains("/")) {
 				  filename = filename.substring(filename.lastIndexOf("/")+1) ;
      } // end if
      mybinary[1] = new String(filename) ;
      mybinary[2] = new String(String.valueOf(msg.length)) ;
 			            
      // Example: a 25000-byte file gives packetcount (25000+10999)/11000 = 3 and lastpacketsize
      // 24999 % 11000 + 1 = 3000, so chunks 1 and 2 carry 11000 bytes and chunk 3 carries bytes
      // 22000 to 24999. An exact multiple such as 22000 gives a last size of 11000, and an empty
      // file gives count 0 and last size 0, so nothing is sent.
      int  packetcount = (msg.length + PACKETSIZE-1) / PACKETSIZE ;
      int lastpacketsize = (msg.length - 1) % PACKETSIZE + 1 ;
      for (int xx = 1; xx < packetcount; xx++)    {
        String tstr =new String(code + "\n" + filename + "\n" + msg.length + "\n" + xx + "\n" + packetcount + "\n" + PACKETSIZE + "\n" + imei + "\n" + profileemail + "\n" + address + "\n" + "*") ;
      	byte tbyte[] = tstr.getBytes() ;
      	// concatenate both arrays together with filename, filelength,  packetno, packetcount, packetsize, imei, email, address
      	byte[] packetb = new byte[tbyte.length+PACKETSIZE] ;
      	System.arraycopy(tbyte,0, packetb, 0, tbyte.length) ;
      	System.arraycopy(msg,(xx-1)*PACKETSIZE, packetb,tbyte.length, PACKETSIZE) ;
        dosendbinarypacket(packetb) ;
        try
        {
			    Thread.sleep(1000) ;
        } // end try
        catch(InterruptedException w3)
        {
			      
        }
  		} // end for
  		// The last chunk is always sent here with its own size in the header, never inside the
  		// loop.
  		if (lastpacketsize > 0)  {
  		  
  		  String tstr =new String(code + "\n" + filename + "\n" + msg.length + "\n" + packetcount + "\n" + packetcount + "\n" + lastpacketsize + "\n" + imei + "\n" + profileemail + "\n" + address + "\n" + "*") ;
  		  
        byte tbyte[] = tstr.getBytes() ;
        // concatenate both arrays together with filename, filelength,  packetno, packetcount, packetsize, imei, email, address
        byte[] packetb = new byte[tbyte.length+lastpacketsize] ;
        System.arraycopy(tbyte,0, packetb, 0, tbyte.length) ;
        System.arraycopy(msg,(packetcount-1)*PACKETSIZE, packetb,tbyte.length, lastpacketsize) ;
        dosendbinarypacket(packetb) ;
			           
      } // end if
    } // end try
    catch(Exception yy)
    {
      Log.d(MSG_TAG, "api sending binary error: " + yy.toString()) ;
    }
	 
  } // end sendbinary
    
  
  public void apisendsignon()   {
   
    try
    	{
    		// Sign-on format is "-", email, group and "+" on separate lines; receiveTask scans for
    		// the "+" to find the end of the header.
    		String tstr =new String("-\n" + profileemail + "\n" + profilegroup + "\n+\n   ") ;
        // Goes through the normal send queue, so the sign-on is sent twice and its echoes are
        // recognised and not relayed.
        dosendbinarypacket(tstr.getBytes()) ;
    	} // end try
    catch(Exception yy)
    	{
	      Log.d(MSG_TAG, "api sending binary error: " + yy.toString()) ;
    	}
	 
  } // end sendsignon
    
    
  public void sendapacket(byte[] packetb)
  {
    try
    {
      // Each packet goes to the subnet broadcast address on the current channel; a failure
      // rebuilds the socket and retries once, and a second failure logs the first exception.
      DatagramPacket packetb2 = new DatagramPacket(packetb , packetb.length,getBroadcastAddress(), myport);
      socket.send(packetb2);
    } // end try
    catch(Exception eas) {
      makesocket() ;
      try {
      	  DatagramPacket packetb2 = new DatagramPacket(packetb , packetb.length,getBroadcastAddress(), myport);
          socket.send(packetb2);
      } // try
      catch(Exception eqwas) {
      	  Log.d(MSG_TAG, "error in sendapacket: " + eas.toString()) ;
      }
    } // end catch
	    
  } // end send a packet
        
  /**
   * Compares by length and then byte by byte, so an entry matches only if its content is
   * identical. An exception during a comparison steps x back so the same index is tried again,
   * except at index 0.
   */
  public int inalist(ArrayList<byte[]> mylist, byte[] packet)
  {
    // return the index of the packet if it is already in the list, otherwise -1
    for (int x = 0 ; x < mylist.size() ; x++ )
    {
      try
    	{
    	  if (packet.length == mylist.get(x).length)
    	  {
    	    int y ;
    	    for (y = 0 ; y < packet.length ; y++) { if (mylist.get(x)[y] != packet[y]) break ; } // end for
    	    if (y == packet.length) return(x) ;  // found a match!
          } // end if
        } //end try
      catch (Exception e)
      {
        if (x > 0) { x-- ; } // end if
      } // end catch
	  } // end for
    return(-1) ;
  } // end inalist
  
      
  public synchronized void addtoreceivelist(byte[]packet, int len)
  {
    // Copies only the received length, because the caller's buffer is reused by the next receive.
    byte[] temp = new byte[len] ;
    System.arraycopy(packet,0,temp,0,len) ;
    receivelist.add(temp) ;
  } // end addtoreceivelist
    

  public synchronized void addtoignorelist(byte[] packetb)
  {
      ignorelist.add(packetb.clone());
        
      // Keeps at most the 24 most recent packets, dropping the oldest first.
      if (ignorelist.size() > 24 )
      {
        ignorelist.remove(0) ;
      } // end if
  } // end addtoignorelist
    
        
  /**
   * Removes from both lists at the same index so the send counts stay aligned with their packets.
   */
  public synchronized void removefromsendlist(int pos)
  {
    echolist.remove(pos) ;
    sendlist.remove(pos) ;
  }
    
  public synchronized void addtosendlist(byte[] packetb, int flag)
  {
      echolist.add(flag);
      sendlist.add(packetb.clone());
  } // end addtosendlist
    
  public void dosendbinarypacket(byte[] packetb)
  {
    try  
    { 			    	
      // Recording an own packet as seen means peers' relays of it are neither relayed again nor
      // processed here.
      addtoignorelist(packetb) ;
      addtosendlist(packetb, 1) ;				      
    } //end try
    catch(Exception yy)
    {
      Log.d(MSG_TAG, yy.toString()) ;
    }
  } // end dosendbinarypacket
    
    
  public void makesocket()
  {
      try {
      // Closing first frees the old port before a new socket is bound.
      if (socket != null) socket.close() ; // the old port is let go
      socket= new DatagramSocket(null);
      // Address reuse only takes effect when it is set before bind, which is why the socket is
      // created unbound.
      socket.setReuseAddress(true);
      socket.bind(new InetSocketAddress(myport));
      socket.setBroadcast(true);
      // Called for its side effects: it refreshes saveSERVERIP and inetAddress for the new socket.
      getBroadcastAddress();
      } //end try
      catch (Exception ee) {
   	   Log.d(MSG_TAG, "make socket error 2 "+ee.toString());
      } // end catch
  } // end makesocket   

    
	/**
	 * Returns the first non-loopback address of an interface whose name contains "wlan" and whose
	 * raw address is shorter than 5 bytes, which keeps IPv4 (4 bytes) and skips IPv6 (16 bytes);
	 * returns null otherwise.
	 */
	public InetAddress getLocalIpAddress() {
	  try {
	  for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	    NetworkInterface intf = en.nextElement();
	    if (intf.getName().contains("wlan")) {
	      for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	        InetAddress inetAddress = enumIpAddr.nextElement();
	        if (!inetAddress.isLoopbackAddress()) {
	          if (inetAddress.getAddress().length < 5) {
	            Log.e(MSG_TAG, inetAddress.getHostAddress().toString());
	            return inetAddress; 
	            }
	          }
	        }
	      }
	  }
	  } catch (Exception ex) {
	    Log.e(MSG_TAG, ex.toString());
	  }
	  return null;
	}
        

	InetAddress getBroadcastAddress() throws IOException
	{
            InetAddress ina = null ;
            InetAddress temp = null ;
            try
            {
	          int k ;
	          byte[] quads = new byte[4] ;
	          ina = null ;
	          // With Wi-Fi client mode off, the wlan interface address is used and the broadcast
	          // is formed by setting the last byte to 255, as for a /24 network.
	          if (!wifi.isWifiEnabled()) {
	        	  ina = getLocalIpAddress() ;
	        	  if (ina !=  null) {
	                  quads = ina.getAddress();
		              saveSERVERIP = String.format("%d.%d.%d.%d", (quads[0] & 0xff), (quads[1] & 0xff), (quads[2] & 0xff), (quads[3] & 0xff)) ;
		              quads[3] = (byte) 255 ;
	        	  	}
	      	      }

	          if (wifi.isWifiEnabled() || ina ==  null) {
	        	  DhcpInfo dhcp = wifi.getDhcpInfo();
		          int broadcast = dhcp.ipAddress ;
		          for (k=0; k<4; k++) {
		        	  quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		          } // end for
	          	  saveSERVERIP = String.format("%d.%d.%d.%d", (quads[0] & 0xff), (quads[1] & 0xff), (quads[2] & 0xff), (quads[3] & 0xff)) ;
	          	  broadcast  = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask ;
		          for (k=0; k<4; k++) {
		          	quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		          } // end for
	          }
              inetAddress = InetAddress.getByAddress(quads);
              temp = InetAddress.getByAddress(quads) ;
                      
           	}
              catch (Exception e)
               {
                  Log.d(MSG_TAG, e.toString());
                  temp = null ;
               }
               // Returns null when anything above throws, which makes sendapacket's DatagramPacket
               // construction fail and triggers its retry path.
               return temp ;
        } // end getbroadcast

  /**
   * Reads "wifiprofile" (email, group, password lines) and "wifiuserlist" with one read each into
   * the shared buffer. A missing or empty profile file throws before the user list is touched,
   * leaving the group empty and the list cleared; a missing user-list file leaves the profile
   * loaded but the list unsorted.
   */
  public void loadsettings()  {
    try  {
      profilegroup = "" ;
      userlist.clear() ;
      FileInputStream fIn = openFileInput("wifiprofile") ;
      int cnt = fIn.read(_buffer);
      String tstr = new String(_buffer, 0, cnt) ;
      fIn.close();
      String[] atstr = tstr.split("\n");
      if (atstr.length > 0  ) {
        profileemail = atstr[0] ;
      } // end if
      if (atstr.length > 1)  {
        profilegroup = atstr[1] ;
        if (profilegroup == null) {
          profilegroup = "" ;
        } // end if
      } //end if
			
      if (atstr.length > 2)  {
        profilepassword = atstr[2] ;
        if (profilepassword == null) {
          profilepassword = "" ;
        } // end if
        // derive the encoding key from the stored password
        try   {
          md = MessageDigest.getInstance("MD5");
          md.update(profilepassword.getBytes(), 0, profilepassword.getBytes().length);
          mdbytes = md.digest();
        }
        catch (Exception emd)   {
        }
        } //end if
			
      fIn = openFileInput("wifiuserlist") ;
      cnt = fIn.read(_buffer);
      String tstr1 = new String(_buffer, 0, cnt) ;
      fIn.close();
      atstr = tstr1.split("\n");
      if (atstr.length > 0  ) {
        for (int x =0; x < atstr.length; x++)  {
          // Lines of one character or less are skipped, including the blank left by a trailing
          // newline.
          if (atstr[x].length() > 1)  {
            userlist.add(atstr[x]) ;
            } // end if
      	} // end for
      } // end if
			
      if (userlist.contains(profilegroup) != true && profilegroup.length() > 1) {
        userlist.add(profilegroup) ;
      } // end if
      Collections.sort(userlist, icc);
    }  // end try loading profile
    catch (Exception ea)   {
    } // end catch
  } // end load profile
        
  /**
   * Queues a sign-on first, then rewrites both files. The group is added to userlist only after
   * the list file is written, so a new group reaches the file on the next save.
   */
  public void savesettings()  {
    try
    {
      apisendsignon() ;
      try
      {
        FileOutputStream fOut ;
        fOut = openFileOutput("wifiprofile", MODE_PRIVATE) ;
        fOut.write((profileemail + "\n").getBytes());
        fOut.write((profilegroup + "\n").getBytes());
        fOut.write((profilepassword + "\n").getBytes());
        fOut.close() ;
			    
        fOut = openFileOutput("wifiuserlist", MODE_PRIVATE) ;
        for (int  x = 0; x< userlist.size(); x++)  {
          fOut.write((userlist.get(x) + "\n").getBytes());
      	} // end for
        fOut.close() ;
	  	              
        if (userlist.contains(profilegroup) != true && profilegroup.length() > 1)  {
          userlist.add(profilegroup) ;
        } // end if
        Collections.sort(userlist, icc);
	    } // end inner try
      catch (Exception ebb)
      {
        Log.d(MSG_TAG, ebb.toString()) ;
      } // end catch
    } // end try
    catch (Exception e39)
    {
      Log.d(MSG_TAG, e39.toString()) ;
    } // end catch
  } // end savesettings
    
  Thread heartbeatTask = new Thread()  {
    @Override
    public void run() {
      // The interrupt from onDestroy usually lands in sleep, and the InterruptedException then
      // ends the loop through the catch below.
      while (!Thread.interrupted()) {
        try {
          apisendsignon() ;
	        sleep(heartbeattime) ;
	      } // end try
	    catch (Exception vv) {
	      Log.d(MSG_TAG, "Terminating: " + vv.toString());
	      break ;
	    } // end catch
      } // end while
    } // end run
  } ; // end new thread

    
  Thread receiveudp = new Thread()  {
     @Override
     public void run() {
       // A single packet over _buffer is reused for every receive; addtoreceivelist copies the
       // bytes out before the next receive overwrites them.
       DatagramPacket packetb2 = new DatagramPacket(_buffer, _buffer.length) ;
	  
        while (!Thread.interrupted()) {
          try {
            socket.setReuseAddress(true);
            // The five-second timeout makes receive return regularly, so the interrupt flag is
            // checked even when no traffic arrives.
            socket.setSoTimeout(receivedelaytime);
            socket.receive(packetb2);
            Log.d(MSG_TAG,"gotpacket host-" + packetb2.getAddress().getHostAddress() + " saveserverip=" + saveSERVERIP + " size=" + packetb2.getLength() ) ;
           
            if(packetb2.getAddress().getHostAddress().compareTo(saveSERVERIP) != 0)
            {
              // Only chunk ("*", "^") and sign-on ("-") packets are queued; all others are
              // dropped.
              if (packetb2.getData()[0] == '*' || packetb2.getData()[0] == '-' || packetb2.getData()[0] == '^')  {
                addtoreceivelist(packetb2.getData(),packetb2.getLength()) ;
              }  // end if
            } // end if
          } // end try
	      
          catch (Exception bb)
          {
	           
            // Timeouts also land here; the socket is rebuilt only when it was never created.
            if (socket == null) {
              makesocket() ;
            } //end if
	      
            Log.d(MSG_TAG,"timeout e=" + bb.toString());
	      
          } // end catch
        } // end while
      } // end run
  } ; // end  new thread
      

  Thread receiveTask = new Thread()  {
    @Override
    public void run() {
      while (!Thread.interrupted()) {
    	try {
    	  byte[] packet ;
    	  synchronized (wifiservices.this) { // the lists are shared with the send, receive udp and heartbeat threads
    	  while (receivelist.size() > 0)
    	  {
    	  packet = receivelist.get(0) ;
    	  receivelist.remove(0);
		  
  	      // A packet matching a queued one is an echo of something still waiting to be sent;
  	      // removing it stops further repeats.
  	      int pos = inalist (sendlist, packet) ;
  	      if (pos !=  -1)  {
  	        removefromsendlist(pos) ; // echo overdue
  	      } // end if
  	      else  {
  		    if (inalist(ignorelist, packet) == -1 )  {
  	          addtoignorelist (packet) ;
  	          // A count of 0 makes sendTask relay a new packet exactly once.
  	          addtosendlist (packet,0) ;
		      // Encoded chunks are still relayed without a password, but they are not reassembled.
		      if (packet[0] == '^' && profilepassword.length() <  1) {
		        // do nothing, if no password
		        continue ;
		      } // end if
 	
			
  	          if(packet[0] == '*' || packet[0] == '^')  {
  	        	            int starpos = 1 ;
  		        // The header ends at the first "*" after the code byte; starpos then points at the
  		        // first payload byte.
  		        while (packet[starpos] != '*') {
  		          starpos++ ;
  		        } // end while
  		        starpos++ ; // get the binary message
  		        String header = new String(packet, 0,starpos) ;
  		        thisbinary = header.split("\n") ;
  		        // each transfer (file name, length, sender) has its own buffer; if there is none yet, create one now
  		        String transfer = thisbinary[1] + "\n" + thisbinary[2] + "\n" + thisbinary[6] + "\n" + thisbinary[7] ;
  		        totalbinarymessage = binarymessages.get(transfer) ;
  		        totalbinarypackets = binarypacketlists.get(transfer) ;
  		        if (totalbinarymessage == null)  {
  		        	
  		        	// New buffers are sized from the first chunk seen, which may be any chunk: a
  		        	// flag per packet and a byte array of the declared total length.
  		        	int y = Integer.valueOf(thisbinary[4])  ;
					totalbinarypackets = new int[y] ;
  		        	totalbinarymessage = new byte[Integer.valueOf(thisbinary[2])] ;
  		        	for (int x = 0; x < y; x++) {
  		        		totalbinarypackets[x] = 0 ;
  		        	} // end for
  		        	binarymessages.put(transfer, totalbinarymessage) ;
  		        	binarypacketlists.put(transfer, totalbinarypackets) ;
  		        } // end if
                	
  	 	          // Packet numbers are 1-based. Example: chunk 3 of the 25000-byte file gives y =
  	 	          // 2, offset w = 22000 and size z = 3000, filling bytes 22000 to 24999; a
  	 	          // repeated chunk finds its flag set and is skipped.
  	 	          int y = Integer.valueOf(thisbinary[3]) - 1;
  		          if (totalbinarypackets[y] == 0)  { // ignore if dupe packet
  		          	  int z = Integer.valueOf(thisbinary[5]) ;  // get packetsize
                	            
  	 	            totalbinarypackets[y] = 1 ;
				    int w = y * PACKETSIZE ;
    			    System.arraycopy(packet,starpos,totalbinarymessage,w,z) ;
  	 	            totalbinarymessagecomplete = 1  ;
  			            
  		            // The transfer is complete only when no packet flag is still 0.
  		            for(int x =0; x < totalbinarypackets.length; x++) {
  		              if (totalbinarypackets[x]  == 0) {
  		              	totalbinarymessagecomplete = 0  ;
  		              	break ;
		              } // end if
  		            } // end for
                 	
  		            if (totalbinarymessagecomplete == 1) {
	  		        	     if (packet[0] == '^') {	  		        		 
			        		      // Decoding runs over the whole file from offset 0, so the key
			        		      // index z % 16 lines up with the one the sender used.
			        		      for (z=0; z<totalbinarymessage.length; z++) {
  		      			        	  totalbinarymessage[z] = (byte) (totalbinarymessage[z] ^ mdbytes[z % mdbytes.length]) ;
							      } // end for					 
	  		        	     } // end if
 	  				            
			        		 // Delivers the file when the address is blank (under 2 characters) or
			        		 // names this user's email or group; other complete transfers are
			        		 // discarded unsaved.
			        		 if (thisbinary[8].length() <  2  ||  thisbinary[8].equals(profileemail) || thisbinary[8].equals(profilegroup)) {
				                  Intent i = new Intent();
				                  i.setAction("wifi.walkietalkie.BINARY");
				                  i.putExtra("user", profileemail) ;
				                  i.putExtra("from", thisbinary[7]);
				                  i.putExtra("imei", thisbinary[6]);
				                  i.putExtra("filename", thisbinary[1]);
  				                  try
                                  { 
  				            	    File basedir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/walkietalkie/") ;
  				            	    File outfile = new File(basedir, thisbinary[1]) ;
  				            	    // Canonical paths resolve names such as "../x", so a file name
  				            	    // that would land outside the walkietalkie directory is
  				            	    // refused.
  				            	    if (!outfile.getCanonicalPath().startsWith(basedir.getCanonicalPath() + File.separator)) {
  				            	      throw new IOException("invalid filename: " + thisbinary[1]) ;
  				            	    } // end if
  				            	    FileOutputStream fOut = new FileOutputStream(outfile) ;
				    	            fOut.write(totalbinarymessage);
				    	            fOut.close() ;
								  } // end try
                                  catch (Exception vv)
                                  { 
								    Log.d(MSG_TAG, "gotbinarybroadcast failed: " + vv.toString()) ;
                                  } // end catch
					              // The intent is sent even when writing the file failed.
					              sendBroadcast(i);
  	 		        		 } // end if
  	 				         // Buffers are dropped as soon as the transfer completes, so a late
  	 				         // duplicate chunk would start a fresh, never-finished transfer.
  	 				         totalbinarymessage = null ;
  	 				         binarymessages.remove(transfer) ;
  	 				         binarypacketlists.remove(transfer) ;

 		        if (userlist.contains(thisbinary[7]) != true &&  thisbinary[7].length() > 1)  {
 		       	  userlist.add(thisbinary[7]);
                  Collections.sort(userlist, icc);
  		        } // end if
 		        
 		        
  				if (thisbinary[8] !=  null) {
  		 	      if (thisbinary[8].length() > 1) {
  		 	 		if (userlist.contains(thisbinary[8]) !=  true) {
  		 	         	userlist.add(thisbinary[8]);
                        Collections.sort(userlist, icc);
  		 	 		} // end if
  	              } // end if
  	            } // end if
 		        		}	// end if all packets complete
     	    }  // end if not dupe
  	          } // end if binary
  	          else if (packet[0] == '-')  {
  	            int starpos = 1 ;
  	            while (packet[starpos] != '+') {
  	              starpos++ ;
  	            } // end while
  	            starpos++ ;
  	            // Field 1 of a sign-on is the sender's email and field 2 its group; both are added
  	            // to userlist if they are new and longer than one character.
  	            String[] signon = new String(packet, 0, starpos).split("\n") ;
  	            if (userlist.contains(signon[1]) != true && signon[1].length() > 1)  {
  	              userlist.add(signon[1]);
  	              Collections.sort(userlist, icc);
  	            } // end if
  	            if (userlist.contains(signon[2]) != true && signon[2].length() > 1)  {
  	              userlist.add(signon[2]);
  	              Collections.sort(userlist, icc);
  	            } // end if
  	          } // end if signon
            } // end if not ignored
  	      } // end else
    	  } // end while
    	  } // end synchronized
        } // end try
    	catch (Exception dd) {
    		// An exception abandons the rest of this pass; the failing packet is already removed,
    		// and the remaining packets stay in receivelist for the next pass.
    		totalbinarymessage = null ;
	        Log.e(MSG_TAG, "receivetask failed: " + dd.toString()) ;
    	    StringBuilder sb = new StringBuilder();
    	    for (StackTraceElement element : dd.getStackTrace()) {
    	        sb.append(element.toString());
    	        sb.append("\n");
    	    }
  	    Log.e(MSG_TAG, "receivetask failed: " + sb.toString()) ; 	  	      	      
    	} // end catch      	  
    		try {
        		sleep(receivetime) ;
      		} // end try
   	 		catch (Exception ee) {
   	 		  break ;
   	 		} // end catch
  	    } // end while
      } // end run
    } ; // end new thread

    Thread sendTask = new Thread()  {
      @Override
      public void run() {
        while (!Thread.interrupted()) {
          try {
	    synchronized (wifiservices.this) {
	    // One packet goes out per tick from the head only. An own packet with count 1 is sent, set
	    // to 0, sent again on the next tick and then removed, so it goes out twice 250 ms apart
	    // unless its echo removes it first.
	    if  (sendlist.size()  > 0) {
	      int flag = echolist.get(0) ;
   	      byte[] packetb = sendlist.get(0) ;
   	      if (flag <= 0) {
   	    	removefromsendlist(0) ;
   	      } // end if
	      else {
			flag-- ;
			echolist.set(0, flag) ;
		  } // end else
  	      sendapacket(packetb) ;
   	    } // end if
	    } // end synchronized
          } //end try

          catch (Exception jj) {
          } //end catch

          try {
   	    sleep(sendtime) ;
          } //end try
          catch (Exception jjee) {
            break ;
          } // end catch
        } //end while
      } // end run
    } ; // end new thread

/**
 * Names without "@" sort before names with "@", and each part is ordered case-insensitively, so a
 * group such as "team" comes before any address.
 */
class IgnoreCaseComparator implements Comparator<String>
{
      public int compare (String a, String b)
      {
        if (a.contains("@") && b.contains("@") == false) return 1 ;
        if (a.contains("@") == false && b.contains("@")) return -1 ;
        return a.compareToIgnoreCase(b) ;       	
      } // end compare
} // end class

    /**
     * Order matters: the wake lock and Wi-Fi come first, then the device id, then the profile,
     * then the broadcast address and socket, and only then the four threads, since receiveudp
     * dereferences the socket at once; the foreground notification comes last.
     */
    @Override
    public void onCreate() { 
      try
    	{
        Log.d(MSG_TAG, "onCreate service") ;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wifiservices");
	      mWakeLock.acquire(); // keep awake
	      notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
 		    thisbinary[0] = new String("") ;
 		    thisbinary[1] = new String("") ;
 		    thisbinary[2] = new String("") ;
 		    thisbinary[3] = new String("") ;
 		    thisbinary[4] = new String("") ;
		    thisbinary[5] = new String("") ;
 		    thisbinary[6] = new String("") ;
 		    thisbinary[7] = new String("") ;
 		    thisbinary[8] = new String("") ;

        userlist.clear() ;

		    TelephonyManager mTelephonyMgr;
		    mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
              imsi = mTelephonyMgr.getSubscriberId();
		    imei = mTelephonyMgr.getDeviceId();
 		    androidid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
 		    phonenumber = mTelephonyMgr.getLine1Number() ;
 		    imsi =  new String("") ;
		    mac = "000000000000" ;
		    try {
			    wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
 				if (!wifi.isWifiEnabled()) {
			      // Waits up to about ten one-second checks for Wi-Fi to report enabled before
			      // reading the MAC address.
			      if (wifi.setWifiEnabled(true)) {
				    int temp = 0 ;
				    while (temp <  10) {
				      if (wifi.isWifiEnabled()) {
				        break ;
				      } // end if
				      try {
				      Thread.sleep(1000) ;
				      } // end try
				      catch (InterruptedException rr) {
				      } // end catch
				      temp++ ;
				      } // end while
			        } // end if
			      } // end if
		        if (wifi.isWifiEnabled()) {
			      info = wifi.getConnectionInfo();
			      mac = info.getMacAddress() ;
			      // Removes the colons from the "xx:xx:xx:xx:xx:xx" MAC address, leaving 12 hex
			      // characters.
			      mac = mac.substring(0,2)+mac.substring(3,5)+mac.substring(6,8)+mac.substring(9,11)+mac.substring(12,14)+mac.substring(15,17);
			    } // end if
				else {
				  Log.d(MSG_TAG,"cannot enable wifi!");
				} // end else
   		
				} // end try
			    catch (Exception rr) {
				  Log.d(MSG_TAG,"Wifi startup error!");
			    } // end catch
				
			    multicastLock = wifi.createMulticastLock("wifiservices");
		        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifiservices");
		        wifiLock.acquire();
				multicastLock.acquire();
		    Log.d(MSG_TAG, "imsi='"+imsi+"' imei='" + imei + "' aid='" + androidid + "' number='" + phonenumber + "' mac='" + mac +  "'") ;

    		    // The sender id becomes MAC, device id and Android id joined together, with no
    		    // separators.
    		    imsi = mac + imei + androidid ;
    		    imei = imsi ;
		   
    		    Log.d(MSG_TAG, "id='" + imei + "'") ;
  	    	profileemail =  getEmail() ;
            profilegroup =  "" ;
            loadsettings() ;
            // The saved email overrides the account email; the account lookup is retried only if
            // the saved value is shorter than 2 characters.
            if (profileemail.length() < 2) {
              profileemail =  getEmail() ;
            }
            // Saving right away writes the profile files back and announces this device with a
            // sign-on.
            savesettings() ;
              getBroadcastAddress() ;
              socket = null; 
              makesocket();
              messagenumber = 1 ;
	    
              receiveTask.setDaemon(true);
              receiveTask.start();
   
              sendTask.setDaemon(true);
              sendTask.start();
   
              receiveudp.setDaemon(true);
              receiveudp.start();
   
              heartbeatTask.setDaemon(true);
              heartbeatTask.start();
   
              notification = new Notification(R.drawable.icon, "wifi walkie talkie",System.currentTimeMillis());
              notificationIntent = new Intent(this, WifiwalkietalkieActivity.class);
              pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	   
              NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
              NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
              Notification notification = nBuilder.setContentIntent(pendingIntent)
                                           .setSmallIcon(R.drawable.icon)
                                           .setWhen(System.currentTimeMillis())
                                           .setContentTitle("wifi walkie talkie")
                                           .setContentText("wifi walkie talkie")
                                           .build() ;
              // Hide the notification after its selected
              notification.flags |= Notification.FLAG_AUTO_CANCEL;
              notification.defaults |= Notification.DEFAULT_SOUND;
              notification.defaults |= Notification.DEFAULT_VIBRATE;  
              // Running in the foreground with a notification keeps the service alive while the
              // app is in the background.
              startForeground(1, notification);
              notificationManager.notify(1, notification);
		   
		   }  // end try
    catch(Exception yy)
    {
      Log.d(MSG_TAG,yy.toString());
    } // end catch
 } // end oncreate

    @Override
    public void onDestroy() { 
    try
    {  
    	 Log.d(MSG_TAG, "onDestroy service") ;
         // The threads end at their next interrupt check or interrupted sleep; closing the socket
         // afterwards ends a receive that is blocked.
         heartbeatTask.interrupt() ;
         receiveudp.interrupt() ;
         receiveTask.interrupt() ;
         sendTask.interrupt() ;
         if (socket != null) socket.close() ;
              
         mWakeLock.release();
	    
         wifiLock.release();
         multicastLock.release();
         terminating = 1 ;
         // The sign-on queued here is never sent, because the send thread has been interrupted;
         // only the file writes take effect.
         savesettings() ;
         if (notificationManager != null) {
           notificationManager.cancelAll();

         } // end if
}  // end try
    catch(Exception yy)
    {
      Log.d(MSG_TAG,yy.toString());
      notificationManager.cancel(2);
    } // end catch
  } // end ondestroy

   
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
   
    @Override
    public void onStart(Intent intent, int startid) {
     Log.d(MSG_TAG, "onStart service") ;
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int mstartId) {
    try
  	{
      // On a sticky restart the intent can be null; the resulting exception is caught below and no
      // result is broadcast.
      Log.d(MSG_TAG,"onStartCommand service cmd=" + intent.getStringExtra("command") + " data=" + intent.getDataString() );
    
     
      Intent i = new Intent();
      String cmd = new String(intent.getStringExtra("command")) ;
      String msg = new String("") ;
      // SendBinary runs the whole transfer inside this call, including the one-second pause after
      // each full chunk.
      if (cmd.equals("SendBinary")) {
        apisendbinary(intent.getStringExtra("user"), intent.getStringExtra("filename")) ;
	msg = "Sent binary message" ;
      } else if(cmd.equals("SetProfile"))  {
        apisetprofile(intent.getStringExtra("group"), intent.getStringExtra("password")) ;
	msg = "Set profile" ;
      } else if(cmd.equals("GetProfile"))  {
        msg = apigetprofile() ;
      } else if(cmd.equals("SetChannel"))  {
        apisetchannel(intent.getStringExtra("channel")) ;
	msg = "Sent binary message" ;
      } else if(cmd.equals("GetChannel"))  {
        msg = Integer.toString(myport) ;
      } else if(cmd.equals("StartService"))  {
	msg = new String("Service Started") ;
      } else if(cmd.equals("StopService"))  {
	msg = new String("Service Stopped") ;
        stopSelf() ;
      } 
    // Unknown commands leave msg empty and get no reply; GetProfile always replies, even with an
    // empty group.
    if (msg.length() > 0 || cmd.equals("GetProfile"))  {
        // send results back as a broadcast
        i.setAction("wifi.walkietalkie.RESULTS");
        i.putExtra("result", msg) ;
        i.putExtra("msgtype", cmd) ;
        sendBroadcast(i) ;
    } // end if
  	} // end try
    catch(Exception yy)
    {
      Log.d(MSG_TAG,yy.toString());
    } // end catch
          // START_STICKY asks the system to recreate the service after it is killed.
          return Service.START_STICKY;
    } // end start command

} // end type class
