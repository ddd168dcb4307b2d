/*
 * Manages one terminal's TCP connection for the authentication server. The constructor checks the
 * peer's network and registers the socket with WatchIO, and every readiness or timeout event
 * becomes a Worker task that calls taskEvent while holding the Mutex. Incoming bytes are buffered
 * and split into newline-terminated messages, which Protocol parses. Each message is normalised,
 * passed through smart card identification when a SmartCardID exists, and routed by
 * continueProcess to a new or existing AuthRecord. Replies go out through write, which requires
 * the mutex, and a keep-alive failure, parse error or refused connection ends in close, which
 * tears down the AuthRecord and the socket.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.protocol.AuthWriter;
import auth.protocol.Protocol;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class Terminal implements WatchIOListener, TaskListener {
    /**
     * Set true only in the constructor, after the network check passes, and cleared by close;
     * write and the address getters do nothing useful while it is false.
     */
    private boolean valid = false;
    /**
     * Counter behind getUniqueTag; it only grows, and its hex value is appended to msgTag.
     */
    private int tagCtr = 0;
    private String msgTag;
    /**
     * Set once by queueProtocolError so that a second error does not queue a second alarm; the
     * alarm handler returns early when it is false.
     */
    private boolean protocolErrorPending = false;
    /**
     * The AuthRecord for the current token session, or null; it is created by setupAR and dropped
     * when terminated, destroyed or rejected by message().
     */
    private AuthRecord ar = null;
    
    /**
     * Created on the first insert infoReq and nulled on remove or on a SmartCardIDException, so a
     * later insert builds a fresh one.
     */
    private SmartCardID scId = null;
    /**
     * Result of the last smart card step; while scId exists and this is false, infoReq and
     * infoSmartCard messages are held back in process.
     */
    private boolean scDone = false;
    
    private AuthWriter out = null;
    private BufferedInputStream in ;
    private InputStreamReader reader ;
    private Socket socket ;
    private String address ;
    private InetAddress ipAddress ;
    private InetAddress realIP ;
    private int ipPort ;
    /**
     * type.id of the most recent insert, used to name the token in a following remove that reports
     * card.0 and as the AuthRecord's insertToken.
     */
    private String lastInsertToken = null;
    /**
     * Bytes received but not yet ending in a newline; kept across readMessages calls and set to
     * null when the rest of a stream is discarded.
     */
    private String buffer = null ;
    private String useReal ;
    private WatchIORequest wior = null;
    /**
     * Sequence number taken from the last insert infoReq; write stamps it on connInf and
     * redirectInf.
     */
    private int tokenSeq = 0;
    /**
     * The tokenSeq sent in the last connInf; alreadyHasAR ignores a connRsp whose tokenSeq differs
     * from it.
     */
    private int savedTokenSeq = 0;
    /**
     * Set on each insert infoReq from the MTU parameter, or 1500 when the terminal sends none.
     */
    private int mtu = 0;	
    /**
     * Namespace used in the AuthRecord key when the terminal sends none.
     */
    private static final String NAMESPACE = "IEEE802";
    // fixed properties.
    private String model = null;
    private String sn = null;
    private String namespace = null;
    
    // characteristic properties, updated by keepAlive exchange.
    private long pktCount = 0;
    private long lossCount = 0;
    private float connTime = 0;
    private float idleTime = 0;
    private long byteCount = 0;
    private long latency = 0;

    // characteristic properties, only change on disconnect.
    private String startRes = null;
    private String initState = null;
    private String barrierLevel = null;
    /**
     * Holds the parameters of the last infoReq; it is the same Hashtable that process passes on,
     * and taskEvent replays it through continueProcess when actionPending is set.
     */
    private Hashtable storedParams = new Hashtable();
    /**
     * When true, the next taskEvent re-runs continueProcess("infoReq") with storedParams;
     * requireNewAR also clears it once a new AuthRecord is set up.
     */
    private boolean actionPending = false ;
    
    private static Object connectionCounterLock = new Object();
    private static int connectionCounter = 0;
    private String debugName = null;
    
    // the following data is used for checking keepAlive messages.
    
    // if a keepAliveInf is sent with no reply before the next one
    // is sent the terminal will be timed out.
    private int keepAliveState = 0;						
    /**
     * Timeout transitions: OK sends keepAliveInf and moves to PENDING, or to ERROR if the send
     * fails; PENDING moves to ERROR; ERROR makes taskEvent close the terminal. Any readable data
     * resets the state to OK.
     */
    private static final int KEEPALIVE_OK = 0;
    private static final int KEEPALIVE_PENDING = 1;
    private static final int KEEPALIVE_ERROR = 2;

    // the following is a safety check to prevent the thing from
    // looping endlessly.
    int errorCount = 0 ;
    /**
     * Limit on consecutive readMessages calls that find no bytes on their first pass; past it the
     * connection is closed.
     */
    static final int MAXERRORS = 1000 ;

    /*
     * The Mutex protects the Terminal from:
     * 1. Simultaneous processing by two or more worker thread.
     * 2. Simultaneous deletion by two or more worker threads.
     *
     * Note that the only method which can legitmately be called without 
     * (Terminal)mutex locked is Terminal(). The mutex instance is shared with 
     * the AuthRecord.
     */
    private Mutex mutex = new Mutex();

	
    /*
     * This contains the Terminal's crypto state.
     */
    private Crypto crypto = new Crypto();

    /*
     * The client random sent by the terminal in its insert infoReq.
     */
    private String clientRand = null;

    /*
     * Comma-separated list of the tokens seen on this terminal.
     */
    private StringBuffer tokenSet = null;

    /**
     * Matched case-insensitively against the hw parameter in readMessages and replaced with
     * SUNRAY_NAME.
     */
    private final String CORONA_NAME = "corona";
    private final String SUNRAY_NAME = "SunRay";
    
    // For storing the first server entry in the group list initially
    
    private String firstServer = null;
    
    
    /**
     * Takes the mutex for the whole setup even though no other thread can reach this object yet. A
     * disallowed network gets a networkNotAllowed protocol error and a closed socket, and valid
     * stays false.
     */
    public Terminal(Socket s, String tag) throws Exception {
	if (s == null) 
	    throw new Exception("Terminal instantiated with null");
	this.msgTag= tag;
        this.socket = s;
	this.ipAddress = this.socket.getInetAddress() ;
	this.ipPort = this.socket.getPort() ;
	this.address = this.ipAddress.getHostAddress();
	this.in = new BufferedInputStream(this.socket.getInputStream());
	// The stream is decoded as ISO-8859-1, so each byte maps to exactly one char.
	this.reader = new InputStreamReader(this.in,"8859_1");
	this.out = new AuthWriter(this.socket.getOutputStream());
	Log.debug("Terminal:: creating terminal object .. getting lock");
	lock();        
	try {
	    s.setTcpNoDelay(true);
	    this.socket.setSoTimeout(Configuration.timeout);
	    // isNetworkAllowed is consulted before valid is set, so a refused terminal never registers
	    // with WatchIO.
	    if (!isNetworkAllowed (ipAddress)) {
		Log.unexpectedError("Connection from " +address+ " is not allowed");
		protocolError("networkNotAllowed");
	    } else {
		this.valid = true;
		// The counter only names the terminal for logs, as in "Terminal3".
		connectionCounter++;
		debugName = "Terminal" + connectionCounter;
		// watch for incoming data (POLLIN)
		wior = new WatchIORequest(this.socket, 
				       	      (short) 1,
				       	      this, 
				       	      true,
				       	      debugName);
		// The same Configuration.timeout applies to the socket reads and to the WatchIO request;
		// an expired request arrives in taskEvent as event bit 0x1000.
		wior.setTimeout(Configuration.timeout);
		WatchIO.add(wior);

	    }
	}
	catch (SocketException e) {
	    Log.unexpectedError(this.socket + " Cannot set socket timeout: " + e);
            // close needs the mutex, which is held here because lock() ran before the try.
            this.close();
	}
	finally {
	    Log.debug("Terminal:: releasing lock after create terminal");
            // Runs on every path, including the refused-network and SocketException paths.
            unlock();
	}
    }
    
    /**
     * Long AuthRecord text is cut to 40 characters plus "...", so a 60-character ar text shows as
     * its first 40 characters followed by "...".
     */
    public String toString()
    {
	String arText ;
	if (ar != null) {
	    arText = ar.toString() ;
	    if (arText.length() > 40)
		arText = arText.substring(0,40) + "...";
	}
	else arText = "null" ;
	return debugName + "(valid:" + valid + ", s:" + address + ", ar:" + arText + ")" ;
    }
    
      
    /**
     * A DeadlockException from the Mutex is treated as fatal and ends the whole process with exit
     * code 1.
     */
    public void lock()
    {
       try {
           mutex.lock();
       }
       catch (DeadlockException e) {
           Log.unexpectedError(e.getMessage());
           e.printStackTrace();
           Log.notice("System error !!! Server exiting.");
           System.exit(1);
       } 
    }
    
    public void unlock ()
    {
        mutex.unlock();
    }
    
    /**
     * when is an offset in milliseconds: with when = 5000 the alarm is scheduled five seconds from
     * now. The queued vector ("protocolError", error) comes back as args to taskEvent(Object[]).
     */
    private void queueProtocolError(long when, String error)
    {
        long ms = System.currentTimeMillis();
        ms += when;
        if (!protocolErrorPending) 
        {
            protocolErrorPending = true;
            Vector v = new Vector(2);
            v.addElement("protocolError");
            v.addElement(error);
            Alarm.queue(this, ms, v, (byte) 0);
        }
    }
    
    /**
     * Does no work on the watcher's thread; it wraps the poll bits in a Task for a Worker, which
     * later calls taskEvent(Object) on this terminal. It returns false in every case.
     */
    public boolean watchIOEvent(short eventType, Object futureWork)
    {
	Worker.begin(new Task(this,new Short(eventType),true));
	return false ;
    }
    
    /**
     * The caller must own the mutex, or the process exits. It returns false without sending when
     * the terminal is invalid; otherwise it returns the AuthWriter's result.
     */
    public boolean write(String command , Hashtable params) 
    {
	if (!mutex.assertOwner()) { 
	    Log.unexpectedError("write:: Does not have required locks!");
	    System.exit(1);
	}
	
	if (valid) 
	{
	    // stamp the current tokenSeq on connection and redirect messages
	    if (command.equals("connInf") || command.equals("redirectInf"))  
	    {
		// connInf and redirectInf therefore need a non-null params; other commands such as
		// keepAliveInf may pass null.
		params.put("tokenSeq",String.valueOf(tokenSeq));
		if (command.equals("connInf")) 
		{
		    // Only connInf records the sequence, because only a connInf is answered by the connRsp
		    // that alreadyHasAR checks against it.
		    savedTokenSeq = tokenSeq;
		} 
	    }
	    return out.write(command,params);
	}       
	return false;
    }
    
    /**
     * Replaces the reference rather than copying, so later changes to params are visible through
     * getStoredParams.
     */
    public void setStoredParams (Hashtable params) 
    {
	storedParams = params;
    }
    
    public Hashtable getStoredParams() 
    {
	return storedParams;
    }
    
    public String getResolution () 
    {
	return startRes;
    }
    
    public String getInitialState () 
    {
	return initState;
    }
    
    /**
     * Returns one key=value pair per line, for example
     * "terminalPackets=10\nterminalLostPackets=0...", with the values last reported by
     * keepAliveReq; it returns null without the mutex.
     */
    public String getTerminalStats() 
    {
	if (!mutex.assertOwner()) { 
	    Log.unexpectedError("getTerminalStats:: Does not have required locks!");
	    return null;
	}
    
	StringBuffer sb = new StringBuffer();
	sb.append("terminalPackets=" + pktCount);
	sb.append("\nterminalLostPackets=" + lossCount);
	sb.append("\nterminalConnectTime=" + connTime);
	sb.append("\nterminalIdleTime=" + idleTime);
	sb.append("\nterminalBytes=" + byteCount);
	sb.append("\nterminalLatency=" + latency);
	sb.append("\nterminalBarrierLevel=" + barrierLevel);
	return sb.toString();
    }
    public String getIPAddressString() 
    {
	if (!mutex.assertOwner()) { 
	    Log.unexpectedError("getIPAddressString:: Does not have required locks!");
	    return null;
	}
	// After close, valid is false and address is null, so this returns null.
	if (valid) return address ;
	else return null ;
    }

    /**
     * realIP is assigned only while an insert infoReq is being processed, falling back to the
     * socket's peer address.
     */
    public String getRealIPString() 
    {
	return realIP.getHostAddress();
    }
   
    public String getUseReal()
    {
	return useReal;
    }

    public String getAuthPortString()
    {
	if (!mutex.assertOwner()) { 
	    Log.unexpectedError("getAuthPortString:: Does not have required locks!");
	    return null;
	}
	if (valid) return Integer.toString(ipPort);
	else return null ;
    }

    public String getAuthIPAandPortString() 
    {
	if (!mutex.assertOwner()) { 
	    Log.unexpectedError("getAuthIPAandPortString:: Does not have required locks!");
	    return null;
	}
	if (valid) return address+"/"+ipPort;
	else return null ;
    }

    /**
     * Both the render and the auth accessors return the socket peer address and port captured in
     * the constructor.
     */
    public InetAddress renderIpa() 
    {
	return ipAddress ;
    }
   
    public int renderPort() 
    {
	return ipPort ;
    }

	public InetAddress authIpa()
	{
		return ipAddress;
	}

	public int authPort()
	{
		return ipPort;
	}


	/**
	 * Stops WatchIO from reporting events for this socket; enable registers the same request
	 * again.
	 */
	public void disable () 
    {
	if (!mutex.assertOwner()) { 
	    Log.unexpectedError("disable:: Does not have required locks!");
	    System.exit(1);
	}
	WatchIO.remove(wior) ;
    }
    
    public void enable() 
    {
	if (!mutex.assertOwner()) { 
	    Log.unexpectedError("enable:: Does not have required locks!");
	    System.exit(1);
	}
	WatchIO.add(wior) ;
    }
    
    public String getModel() 
    {
	return model;
    }
    
    public String getSerialNumber() 
    {
	return sn;
    }
    
    public String getNamespace() 
    {
	return namespace;
    }
	
    public String getFirstString ()
    {
	if (firstServer != null)
	    return longToInet (Long.parseLong(firstServer, 16)).getHostAddress();
	else return null;
    }
    public boolean isActionPending() 
    {
	return actionPending ;
    }
    
    public void setActionPending(boolean val)
    {
	actionPending = val ;
    }
   
    /**
     * Requires the mutex and exits the process without it. It can be called more than once: the
     * null checks on ar and socket make later calls only reset fields.
     */
    public void close()
    {
	Log.debug("Terminal.close: BEGIN");
	if (!mutex.assertOwner()) { 
	    Log.unexpectedError("close:: Does not have required locks!");
	    System.exit(1);
	}
    
	// The AuthRecord goes first, while the socket and address are still set.
	if (ar != null) {
	    ar.destroy();
	    ar = null;
	}
	valid = false;
	if (socket != null) {
	    // The watch request is removed before the socket closes, so WatchIO stops reporting on
	    // this socket before it goes away.
	    disable();
	    try {
		socket.close();
	    }
	    catch (IOException e) {
		Log.unexpectedError("Terminal.close: " + e);
		System.exit(1);
	    }
	    socket = null;
	}
	in = null ;
	out = null ;
	address = null ;
	wior = null ;
    }
    
    
    /**
     * Static and lock-free: it reads only configuration and GroupManager, so the constructor can
     * call it before valid is set.
     */
    private static boolean isNetworkAllowed (InetAddress ipa)
    {
	/* When LAN connections are allowed the network list is not consulted */
	if (Configuration.allowLANConnections) {
	    return true;
	}
	else {
	    return GroupManager.isNetworkAllowed(addrToLong(ipa.getHostAddress())) ;
	}
    }
    
    private static Long addrToLong(String s) 
    {
	long value = 0 ;
	StringTokenizer tok = new StringTokenizer(s, ".");
	while (tok.hasMoreElements()) {
	    value = (value << 8) | Integer.parseInt(tok.nextToken());
	}
	return new Long(value) ;
    }

    // Converts a 32-bit address value to an InetAddress.
    private static InetAddress longToInet (long addr)
    {
	String str = "" + ((addr >> 24) & 0xFF) + "." + ((addr >> 16) & 0xFF) + "." + ((addr >> 8)  & 0xFF) + "." + ((addr >> 0)  & 0xFF);
	try {
	    // Any resolution failure becomes null, and callers such as process fall back to the socket
	    // address.
	    return InetAddress.getByName(str);
	}
	catch (Exception e) {
	    return null;
	}
    }

    
    /*
     * Called to send a protocol error to the terminal and close the 
     * connection.
     */
    public void protocolError(String details)
    {
	// Without the mutex it only logs and returns, leaving the connection open.
	if (!mutex.assertOwner()) { 
	    Log.unexpectedError("protocolError:: Does not have required locks!");
	    return;
	}
	Log.unexpectedError(this.address + " protocolError: " + details);
        try {
            Hashtable params = new Hashtable(2);
            params.put("state","disconnected");
            params.put("error",details);
            // The error is written before close, because close sets valid false and nulls out,
            // after which write would send nothing.
            this.write("protocolErrorInf", params);
        } catch (Exception e) {
            Log.unexpectedError(this.address + " Error while processing protocolError: " +  e);
            Thread.dumpStack();
        }
        this.close();
    }
    
    /**
     * Runs on a Worker thread and handles the poll bits under the mutex. POLLIN reads messages;
     * POLLERR, POLLHUP and POLLPRI log and return; POLLNVAL closes; the timeout bit drives the
     * keep-alive check. Any bits left over are logged and the rest is skipped; otherwise a pending
     * action is replayed.
     */
    public void taskEvent(Object fromWorkQ) {
	lock();
	
	try {
	
	    boolean leaveOpen = true;
	    // Each branch below clears its bit, so events is non-zero afterwards only when a bit had
	    // no handler.
	    short events = ((Short) ((Task) fromWorkQ).param).shortValue();
	    
	    // POLLIN
	    if ((events & 1) != 0) {
		events &= ~1;
		// A false result means the stream ended or a fatal error occurred; a true result resets
		// keepAliveState to OK.
		leaveOpen = readMessages();
		if (leaveOpen == false) {
		    close();
		}
		else {
		    // Some data arrived, do not timeout terminal
		    // on follow up keepAliveInf.
		    keepAliveState = KEEPALIVE_OK;
		}
	    }
	    
	    // POLLERR
	    if ((events & 8) != 0) {
		// These early returns skip the keep-alive and pending-action handling, but the finally
		// block still unlocks and the watch request is added again while valid.
		events &= ~8;
		Log.unexpectedError("Terminal.taskEvent: POLLERR");
		return;
	    }
	    
	    // POLLHUP
	    if ((events & 0x10) != 0) {
		events &= ~0x10;
		Log.unexpectedError("Terminal.taskEvent: POLLHUP");
		return;
	    }

	    
	    // POLLPRI
	    if ((events & 4) != 0) {
		events &= ~4;
		Log.unexpectedError("Terminal.taskEvent: POLLPRI");
		return;
	    }

	    // POLLNVAL
	    if ((events & 0x20) != 0) {
		// POLLNVAL is the only poll error here that closes the terminal.
		events &= ~0x20;
		Log.unexpectedError("Terminal.taskEvent: POLLNVAL");
		close();
		return;
	    }
	    // timeout: probe the terminal with a keepAliveInf, and close it
	    // if a previous probe got no reply.
	    if ((events & 0x1000) != 0) {
		
		events &= ~0x1000;
		// For example, two timeouts in a row with no data in between: the first sends keepAliveInf
		// and moves to PENDING, the second moves to ERROR and closes.
		switch (keepAliveState) {
		case  KEEPALIVE_OK:
		    try {
			if (write("keepAliveInf", null))
			    keepAliveState = KEEPALIVE_PENDING;
			else {
			    keepAliveState = KEEPALIVE_ERROR;
			    }
			    
		    } catch (Exception e) {
			Log.unexpectedError ("cannot send keepAliveInf");
			keepAliveState = KEEPALIVE_ERROR;
		    }
		    break;
		case KEEPALIVE_PENDING:
		    keepAliveState = KEEPALIVE_ERROR;
		    break;
		case KEEPALIVE_ERROR:
		    keepAliveState = KEEPALIVE_ERROR;
		    break;
		default:
		    ;
		}
		
		if (keepAliveState == KEEPALIVE_ERROR) {
		    close();
		}
	    }
	    // For example, events of 0x2 (no branch above handles it) is logged here and returns
	    // before actionPending is looked at.
	    if (events != 0) {
		Log.unexpectedError("Terminal.taskEvent: ignored events: " + events);
		return;
	    }
	    
	    boolean success = true;
	    
	    // Replays the stored infoReq through continueProcess, so the smart card and token handling
	    // in process run again only when the next message arrives.
	    if (actionPending) {
		// If we come from a remove event but are told to authenticate
		// a user, then correct the event type before processing
		String savedType = (String)storedParams.get("savedType");
		// The saved type is restored unless it is "auth" and no username is stored: savedType
		// "auth" with username "" keeps the current type, while savedType "auth" with username
		// "joe" restores it.
		if (savedType != null) {
		    String savedUsername = (String)storedParams.get("username");
		    if (!savedType.equals("auth") ||
			(savedUsername != null && !savedUsername.equals(""))) {
			storedParams.put("type", savedType);
		    }
		}
		
		try {
		    // actionPending is cleared only when continueProcess returns without an exception.
		    success = continueProcess("infoReq",storedParams);
		    actionPending = false;
		}
		catch (Exception e) {
		    Log.unexpectedError("Failed in process: " + e);
		    e.printStackTrace();
		    success = false;
		}
	    }
	    
	    // ar is set to null by close, so the destroy below runs only if close was skipped or ar
	    // was set again.
	    if (!success) {
		close();
		if (ar != null) {
		    ar.destroy() ;
		    ar = null ;
		}
	    }
	} catch (Exception e) {
	    Log.unexpectedError("Terminal.taskEvent: failed with exception " +e);
	    e.printStackTrace();
	    System.out.println("Worker thread recovered from error. Continuing..");
	    Log.notice("Worker thread recovered from error. Continuing..");

	} finally {
	    unlock();
	}
	// Runs after unlock and only while valid; close sets wior to null and valid to false, so a
	// closed terminal is not registered again.
	if (valid) WatchIO.add(wior);
    }
    
    /**
     * Alarm callback with the vector queued by queueProtocolError; it returns at once unless an
     * error is still pending.
     */
    public void taskEvent(Object[] args) {
	String reason = (String)args[0];
	lock();
	
	try {
	    if (reason.equals("protocolError")) {
		if (!protocolErrorPending) return;
		String details = null;
		if (args.length > 1) details = (String)args[1];
	    }
	    
	    else { Log.unexpectedError("Terminal.alarmEvent: " + reason); }
	} catch (Exception e) {
	    Log.unexpectedError("Terminal.taskEvent: failed with exception " +e);
	    e.printStackTrace();
	    System.out.println("Worker thread recovered from error. Continuing..");
	    Log.notice("Worker thread recovered from error. Continuing..");

	} finally {
	    unlock();
	}
    }
    
	
    /**
     * Reads every byte currently available and dispatches each complete line; it loops until
     * nothing is left and returns false only when the caller should close the connection. A closed
     * terminal (valid false) returns true.
     */
    private boolean readMessages()
    {
	boolean readOnce = true ;
	for (;;) { // while still alive...
	    
	    if (!valid)
		return true ;
	    
	    int total = 0 ;
	    try {
		// available() does not block, so the loop ends without waiting when nothing has arrived.
		total = in.available();
	    }
	    catch (Exception e) {
		Log.unexpectedError("Terminal.readMesages: " + e);
		return false ;
	    }
	    // Counts only events whose first pass finds no bytes; any pass with data resets the count,
	    // so 1001 such events in a row close the connection.
	    if (readOnce && total < 1) {
		++errorCount ;
		if (errorCount > MAXERRORS) {
		    Log.notice("readMessage::socket looping limit exceeded.Close it.") ;
		    return false;
		}
	    }
	    else
		errorCount = 0 ;
	    
	    if (total > 0) {
		// Reads exactly what available() reported, so the read is expected to return without
		// blocking.
		byte byteBuff[] = new byte[total];
		int got = 0 ;
		readOnce = false;
		try {
		    got = in.read(byteBuff, 0, total);
		}
		catch (IOException e) {
		    Log.unexpectedError("Terminal.readMessages: in.read: " + e);
		    return false ;
		}
		catch (Exception e) {
		    Log.unexpectedError("Terminal.readMessages: catchall-2" + e);
		    return false ;
		}
		// A short read is only logged; the got bytes are still used because the later String
		// conversion decodes the whole array.
		if (got != total) {
		    Log.unexpectedError("Terminal.readMessages: expected " + total + " bytes, got " + got);
		}
		if (got > 0) {
		    String gotStr = "" ;
		    try {
			// ISO-8859-1 support is required by the Java platform, so this failure cannot happen.
			gotStr = new String(byteBuff, "8859_1");
		    }
		    catch (UnsupportedEncodingException e) {
			Log.configError("Terminal.readMessages: impossible");
			System.exit(1);
		    }
		    if (buffer != null) buffer = buffer+gotStr ;
		    else buffer = gotStr ;
		}
		else if (got <= 0) {
		    Log.unexpectedError("Terminal.readMessages: end of stream; socket closed.");
		    return false;
		}
		int iOfNL = -1;
		// Each newline ends one message, and the loop runs until the buffer holds no newline.
		// "a\nb\nc" yields messages "a" and "b" and keeps "c" buffered.
		while ((iOfNL = buffer.indexOf('\n')) != -1) {
		    String msg = buffer.substring(0, iOfNL);
		    Log.debug("Terminal.processCompleteCommands: msg=\"" + msg + "\"");
		    buffer = buffer.substring(iOfNL + 1);
		    
		    // A line that does not parse sends a protocol error, which closes the terminal, and
		    // the rest of the buffer is thrown away.
		    Hashtable params = Protocol.parse(msg);
		    if (params == null) {
			protocolError("does_not_parse");
			if (buffer != null && buffer.length() > 0)
			    Log.debug("Terminal.readMessages: discard_a " + buffer.length() + "<" + buffer  + ">") ;
			buffer = null ;
			break;
		    }
		    // Protocol puts the command name under "_command"; it is removed so that only message
		    // parameters travel on.
		    String command = (String)params.get("_command");
		    
		    if (command == null) {
			protocolError("missing command") ;
			Log.debug("Terminal.readMessages: discard_b " + buffer.length() + "<" + buffer  + ">") ;
			buffer = null ;
			break;
		    }
		    
		    params.remove("_command");
			
		    // Every message, keepAliveReq included, must carry hw; without it the terminal is
		    // closed.
		    String hw = (String)params.get("hw");
		    if (hw == null) {
			protocolError("Missing hw string from : " + params.get("sn") + ". Check hardware") ;
			buffer = null ;
			break;
			
		    }

		    // If the hw string names the CORONA class, replace that
		    // part by "SunRay".
		    int sName = hw.toLowerCase().indexOf(CORONA_NAME);
		    // For example, hw "XCORONAY" becomes "X" + SUNRAY_NAME + "Y"; only the first match is
		    // replaced.
		    if (sName != -1) {
			StringBuffer newHw = new StringBuffer(""); 
			newHw.append(hw.substring(0,sName));
			newHw.append(SUNRAY_NAME);
			newHw.append(hw.substring(sName + CORONA_NAME.length(), hw.length()));
			params.put("hw",newHw.toString());
		    }
		    

		    boolean writeOK = true ;
		    
		    try {
			// An exception in processing is counted as failure, so it closes the terminal rather
			// than leaving it half processed.
			writeOK = process(command, params);
		    }
		    catch (Exception e) {
			Log.unexpectedError("Terminal.readMessages: process() failed with exception " +e);
			e.printStackTrace();
			System.out.println("Worker thread recovered from error. Continuing..");
			Log.notice("Worker thread recovered from error. Continuing..");
			writeOK = false;
		    }
		    
		    // On failure the remaining buffered input is dropped and the connection closed; the
		    // loop stops even if more lines are waiting.
		    if (!writeOK) {
			Log.debug("Terminal.readMessages: discard_c " + buffer.length() + "<" + buffer  + ">") ;
			buffer = null ;
			close();
			if (ar != null) {
			    ar.destroy();
			    ar = null;
			}
			break ;
		    }
		    if (buffer.length() > 0)
			Log.debug("Terminal.readMessages: iOfNL=" + buffer.indexOf('\n') +", remainder=\"" + buffer + "\"") ;
		}
	    }
	    else if (Configuration.nonBlockRead && readOnce) {
		try {
		    // With nonBlockRead on and no bytes on the first pass, a one-byte read with a 1 ms
		    // timeout tells an idle socket from a closed one. The byte read is stored in buffer.
		    int timeout = socket.getSoTimeout();
		    socket.setSoTimeout(1);
		    int c = 0 ;
		    // read() returning -1 means end of stream, and the connection is closed.
		    if ((c = in.read()) != -1) {
			Log.notice("Read a byte after av was <=0 : " + (char)c);
			buffer = (buffer != null ? buffer : "") + (char)c ;
			socket.setSoTimeout(timeout);
			return true;
		    }
		    else {
			Log.debug("end of file. Close socket.");
			return false;
		    }
		}
		catch (InterruptedIOException e) {
		    // A timed-out read means the socket is open but idle, so the connection stays open.
		    return true;
		}
		catch (Exception e) {
		    Log.unexpectedError("Terminal.readMessages: " + e);
		    return false ;
		}
	    }
	    else 
		break;
	}
	// Reached only when valid is true after the loop, which ended because no bytes were available.
	return true;
    }
    
    /**
     * Handles a single message: keep-alives are answered directly; insert infoReq records terminal
     * properties; smart card messages may hold back or rewrite the command; infoReq also records
     * admin events and the stored params. Everything else goes to continueProcess. A false return
     * makes readMessages close the terminal.
     */
    private boolean process (String command , Hashtable params) 
    {
	Log.debug("PROCESS: "+command+params);
	  
	if (command.equals("keepAliveReq")) {
	    String val ;
	    
	    // Any keepAliveReq also keeps an active SmartCardID's timer running.
	    startSmartCardIDTimer();

	    if (!write("keepAliveCnf",null)) {
		Log.unexpectedError ("cannot send keepAliveCnf");
		return false;
	    }

	    // Each statistic is replaced only when present; a non-numeric value throws
	    // NumberFormatException, which readMessages treats as a failed message.
	    if ((val = (String)params.get("pktCount")) != null)
		pktCount = Long.parseLong(val);
	    if ((val = (String)params.get("lossCount")) != null)
		lossCount = Long.parseLong(val);
	    if ((val = (String)params.get("byteCount")) != null)
		byteCount = Long.parseLong(val);
	    if ((val = (String)params.get("idleTime")) != null)
		idleTime = Float.parseFloat(val);
	    if ((val = (String)params.get("connTime")) != null)
		connTime = Float.parseFloat(val);
	    if ((val = (String)params.get("latency")) != null)
		latency = Long.parseLong(val);
	    
	    return true;
	}
	
	if (command.equals("keepAliveRsp")) {
	    return true;
	}

	// Defaults the terminal address to the socket peer address when the message does not give one.
	if (params.get("terminalIPA") == null) {
		params.put("terminalIPA", address);
	}

	String event = (String)params.get("event");

	if (command.equals("infoReq") && event != null && event.equals("insert")) {
	    // These properties are taken only from insert infoReq messages; other messages leave them
	    // unchanged.
	    if (params.get("tokenSeq") != null) tokenSeq = Integer.parseInt((String)params.get("tokenSeq"));
	    startRes = (String)params.get("startRes");
	    initState = (String)params.get("initState");
	    barrierLevel = (String)params.get("barrierLevel");
	    if (barrierLevel == null) barrierLevel = "0";
		String mtuStr = (String)params.get("MTU");
		if (mtuStr != null)
			mtu = Integer.parseInt(mtuStr);  
		else
			mtu = 1500;  // no MTU sent, use the Ethernet default
	    String realStr = (String)params.get("realIP");
	    realIP = null;
	    // realIP is hex like firstServer; "c0a80001" gives 192.168.0.1.
	    if (realStr != null) realIP = longToInet(Long.parseLong(realStr, 16));
	    if (realIP == null) realIP = ipAddress;
	    // useReal is "true" when the reported address equals the socket peer address, so with no
	    // realIP parameter it is always "true".
	    if (realIP.equals(ipAddress)) useReal = "true";
	    else useReal = "false";
	    params.put("useReal", useReal) ;
	    // rawType and rawId keep the type and id as the terminal sent them, before smart card
	    // processing may replace them.
	    params.put("rawType", params.get("type"));
	    params.put("rawId", params.get("id"));
	    clientRand = (String)params.get("clientRand");
		
	}
	// Runs the smart card step first, which may set scDone; a failure there closes the connection.
	if (!checkSmartCardMsg(command,params))	return false;

	if ((command.equals("infoReq") || command.equals("infoSmartCard")) && scId != null) 
	{
		// While a card is being identified, the message is accepted but nothing reaches the
		// AuthRecord; the result arrives with a later message.
		if (!scDone)
		{
		    Log.debug("Terminal.process: Still processing smartcard");
		    return true;
		}
	    // Refreshes rawType and rawId after smart card processing, because the card may have
	    // updated type and id.
	    command = moreSmartCardProcessing(command,params);
	    params.put("rawType", params.get("type"));
	    params.put("rawId", params.get("id"));
	    Log.debug("Terminal.process: Done processing smartcard");
	}
		
	if (command.equals("infoReq"))
	{
	    // The order matters: the admin event uses rawType and rawId, and the token set is cleared
	    // before requireNewAR rebuilds it.
	    insertRemove(params);
	    setStoredParams (params);
	    clearTokenSet();
	}
	return continueProcess(command, params); 
		
    }

    /**
     * A terminated AuthRecord is dropped first, so a new infoReq can set up a fresh one instead of
     * being refused.
     */
    private boolean continueProcess (String command , Hashtable params) 
    {
	// drop a terminated AuthRecord so that a new one gets set up
	if (ar != null && ar.isTerminated()) 
	{
	    ar = null;
	} 
	
	if (ar == null) 
	{
	    return requireNewAR(command,params);
	} 
	else 
	{
            return alreadyHasAR(command,params);
	}

    }

    /**
     * Reports insert and remove events to Admin, if one exists, under token name type.id and
     * terminal name hw.sn; missing parts become "unknown".
     */
    private void insertRemove(Hashtable params) {
	String event = (String)params.get("event");
	if (event == null) return;
	String type = (String)params.get("rawType");
	if (type == null) type = "unknown";
	String id = (String)params.get("rawId");
	if (id == null) id = "unknown";
	// Built from rawType and rawId, so a token named "card.0" comes from the terminal's own
	// report.
	String tokenName = type + "." + id;
	if (event.equals("insert")) lastInsertToken = tokenName;
	Admin admin = Admin.getAdmin();
	if (admin == null) return;
	String hw = (String)params.get("hw");
	if (hw == null) hw = "unknown";
	String sn = (String)params.get("sn");
	if (sn == null) sn = "unknown";
	String terminalName = hw + "." + sn;
	if (event.equals("insert")) {
	    admin.userEvent(tokenName, terminalName, "n/a", -1, "insert", System.currentTimeMillis());
	} else if (event.equals("remove")) {
	    // A remove reported as card.0 is credited to the token recorded by the last insert, and
	    // that record is then cleared.
	    if (tokenName.equals("card.0") && lastInsertToken != null)
		tokenName = lastInsertToken;
	    lastInsertToken = null;
	    admin.userEvent(tokenName, terminalName, "n/a", -1, "remove", System.currentTimeMillis());
	} else {
	    admin.userEvent(tokenName, terminalName, "n/a", -1, "unknown", System.currentTimeMillis());
	}
    }
    
    /**
     * Handles messages that arrive while there is no AuthRecord. Only infoReq starts a session; a
     * false return closes the terminal.
     */
    private boolean requireNewAR(String command , Hashtable params)
    {
	Log.debug("In require newAR");
	// A discRsp with no record keeps the terminal open during a pending action or while no smart
	// card result is in, and closes it otherwise.
	if (command.equals("discRsp")) {
	    if (actionPending) { return true; }
	    if (scDone) { return false; } 
	    return true;
	}
	if (command.equals("discReq"))
	    return false ;
	if (command.equals("controlRsp") || command.equals("protocolErrorReq"))
	    return true;
	// A connRsp with no AuthRecord to handle it closes the connection.
	if (command.equals("connRsp")) {
	    return false;
	} else if (!command.equals("infoReq")) {
	    protocolError("incorrect state");
	    return false;
	}
	
	// setupAR has already sent a protocol error or closed the terminal when it fails.
	if (!setupAR(params)) return false;
	addToTokenSet(params.get("type") + "." + params.get("id"));
	if (actionPending) { actionPending = false; }
	
	// With no client selected, cleanup decides between rejecting an unclaimed insert and simply
	// dropping the new record.
	AuthenticationClient selectedClient = AuthModule.select(params, ar);
	Log.debug("Client = " + selectedClient);
	
	if (selectedClient != null) {
	    ar.setClient(selectedClient);
	    String module = selectedClient.getModuleName();
	    // Adding the same type.id a second time is a no-op, because addToTokenSet skips entries
	    // already present.
	    if (!module.startsWith("TerminalId")) {
		ar.insertToken = lastInsertToken;
		addToTokenSet(params.get("type") + "." + params.get("id"));
	    } else {
		// A TerminalId module: the token names come from the client
		ar.insertToken = selectedClient.getLocalName();
		clearTokenSet();
		addToTokenSet(ar.insertToken);
		addToTokenSet(selectedClient.getGlobalName());
	    }
	    recordTokenState(command,params);
	    Log.debug("Terminal.requireNewAR(): calling ar.connReq");
	    // keep the savedType so a pending action can restore the token type
	    if (params.get("savedType") != null) {
	    	storedParams.put("savedType", params.get("savedType"));
	    }
	    
	    // A failed connReq sends a protocol error and closes the terminal.
	    if (ar.connReq(params) == false) {
		protocolError("connReq failed: " + address) ;
		return false ;
	    }
	    return true ;
	} else {
	    return cleanup(command, params);
	}
    }
    
    /**
     * Routes messages to the existing AuthRecord. Dropping ar when message() returns false makes
     * the next infoReq start a new record.
     */
    private boolean alreadyHasAR (String command, Hashtable params) 
    {
	Log.debug("In already hasAR");
	// A terminated record receives a discReq, and false is returned so the connection closes.
	if (ar.isTerminated()) {
	    if (ar != null) {
	    	if (!ar.message("discReq", params)) ar = null;
	    	
	    }
	    return false;
	}

	if (command.equals("controlRsp")) {
	    ar.controlRsp(params);
	} else if (command.equals("connRsp")) {
                String tokenSeqStr = (String)params.get("tokenSeq");
	                // A connRsp carrying an older tokenSeq is ignored but keeps the connection. If
	                // connInf went out with tokenSeq 4, then a reply with 4 is processed and one
	                // with 3 is skipped.
	                if (tokenSeqStr != null && Integer.parseInt(tokenSeqStr) != savedTokenSeq) {
	                    return true;
	                }
	    String pnp = (String)params.get("pn");
	    // Crypto part
	    crypto.processConnRsp(params);
	    return ar.connRsp(pnp);
	} else if (command.equals("discRsp")) {
	    return true;
	} else if (command.equals("infoReq") || command.equals("infoRsp")) {
	    // forward entire message to the AuthRecord
	    if (!ar.message(command, params)) ar = null;
	} else if (command.equals("discReq")) {
	    if (!ar.message(command, params)) ar = null;
	    // A disconnect caused by a redirect returns false, which closes this connection.
	    if (params.get("cause") != null && params.get("cause").equals("redirect")) return false;
	    return true;
	} else {
	    protocolError("invalid message: " + command);
	    return false;
	}
	return true;
    }
    
    /**
     * Stores the fixed terminal properties and builds the AuthRecord; sn is required because it
     * forms the key.
     */
    private boolean setupAR(Hashtable params) 
    {
	Log.debug("In setupAR");
	
	/*
	 * Set the Terminal's fixed properties
	 */
	model = (String)params.get("hw");
	sn = (String)params.get("sn");
	namespace = (String)params.get("namespace");
	firstServer = (String)params.get("firstServer");
	String fw = (String)params.get("fw");
	String pn = (String)params.get("pn");
	        
	if (sn == null) {
	    protocolError("terminal must supply unique hw.sn params");
	    return false;
	}
	if (namespace == null) namespace = NAMESPACE;
	// With no namespace and sn "0a1b", the key is "IEEE802.0a1b".
	String key = namespace + "." + sn;
	try {
           // The AuthRecord shares this terminal's mutex and crypto objects, so holding the
           // terminal's lock also covers the record.
           ar = new AuthRecord(this, key, fw, pn, address, mutex, crypto) ;
	   return true;
        } catch (Exception e) {
            Log.unexpectedError(address + "Handleclient, AuthRecord: " + e);
	    e.printStackTrace();
            close();
            return false;
        }      
    }
    
    /**
     * Called only after setupAR has created ar, so ar is non-null here.
     */
    private boolean cleanup(String command, Hashtable params)
    {
	String event = (String)params.get("event");
	if (command.equals("infoReq") && event != null && event.equals("insert") ) { 
	    protocolError("unclaimed token from: " + address + " sent: " + params);
	    return false;
	}
	ar.destroy();
	ar=null;
	return true;
    }
    
    /**
     * The token state is true for an insert infoReq and false for any other infoReq; other
     * commands leave it unchanged.
     */
    private void recordTokenState(String command, Hashtable params)
    {
	String event = (String)params.get("event");
	if (command.equals("infoReq")) {
	    if ( event != null && event.equals("insert") ) {
		ar.setTokenState(true);
	    } else{
		ar.setTokenState(false);
	    }
	}
    }
    
    // Smart card handling
    
    private boolean checkSmartCardMsg (String command , Hashtable params) 
    {
	// A false return from here closes the connection; any exception, including a rethrown
	// SmartCardIDException, counts as false.
	try {
	    // id handling
	    if (command.equals("infoReq")) 
	    {
		String event = (String)params.get("event");
		if (event != null && event.equals("insert")) {
		    // create the SmartCardID on the first insert
		    if (scId == null) 
		    {
			try {
			    createSmartCardID(this,Configuration.scConfigData,Configuration.terminalTokens);
			}
			catch (Exception e) {
			    return false;
			}
		    }		    
		    // The first insert creates the SmartCardID; if that fails, the message is refused.
		    scDone = processSmartCardMessage(command,params);
		}
		if (event != null && event.equals("remove")) 
		{
		    // A remove with no active SmartCardID counts as done, so the remove is not held back.
		    boolean val = true;
		    if (scId != null) {
			val = processSmartCardMessage(command,params);
		    }
		    scDone = val;
		}
	    }
	    if (command.equals("infoSmartCard")) 
	    {
		// An infoSmartCard with no active SmartCardID is refused.
		if (scId == null) 
		{
		    Log.unexpectedError("Terminal.checkSmartCardMsg:(1): SmartCardID is null");
		    scDone = false;
		    return false;
		}
		else {
		    scDone = processSmartCardMessage(command,params);
		}
	    }
	}
	catch (Exception e) {
	    return false;
	}
	return true;
    }
    
    /**
     * Turns a finished infoSmartCard into an infoReq for the AuthRecord, and drops the SmartCardID
     * after a remove so the next insert starts fresh.
     */
    private String moreSmartCardProcessing(String command , Hashtable params) 
    {
	if (command.equals("infoSmartCard")) 
	{
	    Log.debug("Terminal.moreSmartCardProcessing: change to infoReq from " + command);
	    command =  "infoReq";
	}
	if (command.equals("infoReq") && "remove".equals(params.get("event"))) 
	{
	    scId = null; // free smartcard object
	}
	return command;
    }
    
    
    private void createSmartCardID(Terminal t, Vector config,Vector tokenTypes) throws Exception
    {
	try {
	    // The SmartCardID gets its own tag from getUniqueTag.
	    scId = new SmartCardID(t,config,tokenTypes,getUniqueTag());
	    Log.debug("Terminal.createSmartCardID(): SmartCard object created: " + scId);
	}
	
	catch(Exception e) {
	    //  if we fail to create it, have to skip sc processing
	    Log.unexpectedError("Terminal.createSmartCardID(): new SmartCardId() failed " + e);
	    throw e;
	}
    }
    
    /**
     * Keeps the smart card timer alive; called for each keepAliveReq and does nothing when there
     * is no SmartCardID.
     */
    private void startSmartCardIDTimer()
    {
	// Kick the smart card timer to make sure the smartcard timer does not
	// expire.
	if (scId != null) 
	{
	    scId.tick();
	}
    }
    
    
    
    /**
     * Sets scDone directly and also returns it. A SmartCardIDException clears scId and scDone
     * before being rethrown.
     */
    private boolean processSmartCardMessage(String command , Hashtable params) throws SmartCardIDException
    {
	Log.debug("Terminal.processSmartCardMessage(): process smartcard");
	try 
	{
	    scDone = scId.process(command,params);
	    Log.debug("Terminal.processSmartCardMessage: SmartCard.process() returns : "+scDone);
	}
	catch (SmartCardIDException e) {
	    Log.unexpectedError("Cannot obtain SmartCard ID: " + e.getMessage());
	    scId = null; // help gc
	    scDone = false;
	    throw e;
	}
	return scDone;
    }
    

    /**
     * Synchronized on this object, separately from the Mutex, so two calls get different tags:
     * with msgTag "t" the tags run t:0, t:1 ... t:9, t:a.
     */
    public synchronized String getUniqueTag()
    {
        return msgTag+":"+Integer.toHexString(tagCtr++);
    }
    
    /**
     * The set is a comma-joined string, for example "card.1,terminal.2"; an empty or null set
     * starts again with guid alone.
     */
    public void addToTokenSet (String guid)
    {
	// guid is a type.id string; it is only added if the set does not
	// already contain it.
	if (tokenSet == null || tokenSet.length() == 0) {
	    tokenSet = new StringBuffer(guid);
	} else {
	    String tokenSetStr = tokenSet.toString();
	    if (tokenSetStr.indexOf(guid) == -1)
		tokenSet.append("," + guid);
	}
    }

    /**
     * Replaces the first entry with the raw type.id and keeps the rest: "a.1,b.2,c.3" with rawType
     * card and rawId 9 becomes "card.9,b.2,c.3". If there is no comma, only the raw token remains.
     */
    public void setRedirectedTokenSet (String tokenSetStr, Hashtable params)
    {
    	// Rebuild the set with the raw token first, keeping the rest of tokenSetStr
	tokenSet = new StringBuffer(params.get("rawType") + "." + params.get("rawId"));
	int fromIndex =  tokenSetStr.indexOf(',');
	if (fromIndex != -1) tokenSet.append(tokenSetStr.substring(fromIndex));
    }
    
    public String getTokenSet()
    {
	return tokenSet.toString();
    }
    
    /**
     * Leaves an empty buffer rather than null, so addToTokenSet starts a new list.
     */
    public void clearTokenSet()
    {
	tokenSet = new StringBuffer("");
    }
    
    /**
     * The clientRand from the last insert infoReq, or null if none was sent.
     */
    public String getClientRandom()
    {
	return clientRand;
    }

	/**
	 * Valid once an insert infoReq has been processed; it is 0 before that.
	 */
	public int getMTU() 
	{
		return mtu;
	}

}
