/*
 * Drives the daemon end to end over loopback sockets: each test calls start, which runs Main on
 * its own thread with a temp settings file and a fresh port, then opens Term connections that send
 * protocol lines and check the replies. Term.expect parses each reply with Protocol.parse and
 * compares only the pairs the test names. Some tests also search what the daemon printed to
 * System.err, or its event file. Daemons from earlier starts keep running in the JVM, and the
 * settings are static fields of Configuration, so every start reloads them for all of those
 * daemons.
 */
package auth.utauthd;

import auth.protocol.Protocol;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/*
 * Speaks to the daemon as terminals do: started through Main on a free
 * loopback port with the test's own settings.
 */
public class DaemonTest {
    /**
     * Sets every key that Configuration.load requires except port, which start writes first.
     * Properties keeps the last value of a repeated key, so the lines start appends after these
     * override them: with "timeout=500\n" appended, timeout is 500, not 10000. The empty eventLog
     * makes Admin.getAdmin return null.
     */
    private static final String SETTINGS = "timeout=10000\nallowLANConnections=false\n"
	+ "networks=127.0.0.0/255.0.0.0\nnonBlockRead=true\nterminalTokens=pseudo\n"
	+ "scConfigData=MicroPayflex,JavaCard\neventLog=\n";
    /**
     * Gathers every byte written to System.err after keepLog runs, across all tests of the class,
     * so the daemon's Log lines can be searched.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private int port;

    @BeforeClass
    public static void keepLog()
    {
	final PrintStream console = System.err;
	// Each byte goes both into log and to the original stderr, and autoflush writes each println
	// out at once; Log.print writes to System.err, so every daemon message lands in log.
	System.setErr(new PrintStream(new OutputStream() {
	    public void write(int b)
	    {
		log.write(b);
		console.write(b);
	    }
	}, true));
    }

    // starts the daemon with SETTINGS, changed by the given lines
    private void start(String changes) throws Exception
    {
	// Port 0 lets the system pick a free port; the socket is closed again so that the daemon can
	// bind it.
	ServerSocket free = new ServerSocket(0);
	port = free.getLocalPort();
	free.close();
	File file = File.createTempFile("utauthd", ".properties");
	file.deleteOnExit();
	FileWriter out = new FileWriter(file);
	out.write("port=" + port + "\n" + SETTINGS + changes);
	out.close();
	final String[] args = { file.getPath() };
	// Main.main loops on accept and never returns, so it runs on a daemon thread that the JVM does
	// not wait for at exit.
	Thread main = new Thread(new Runnable() {
	    public void run()
	    {
		try {
		    Main.main(args);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	});
	main.setDaemon(true);
	main.start();
	// Polls until the daemon accepts: up to 101 connects 50 ms apart, about 5 s, then the last
	// IOException is rethrown. Main accepts this probe like any other connection.
	for (int tries = 0; ; tries++) {
	    try {
		new Socket(InetAddress.getLoopbackAddress(), port).close();
		return;
	    } catch (IOException e) {
		if (tries == 100) throw e;
		Thread.sleep(50);
	    }
	}
    }

    // a terminal's end of a connection; each read waits 5 s at most
    private final class Term {
	final Socket socket;
	final BufferedReader in;
	String tag;

	Term() throws IOException
	{
	    socket = new Socket(InetAddress.getLoopbackAddress(), port);
	    // A reply that never comes fails the test with a SocketTimeoutException after 5 s instead
	    // of hanging it.
	    socket.setSoTimeout(5000);
	    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
	}

	void send(String line) throws IOException
	{
	    // ISO-8859-1 turns each char into one byte, matching the reader's charset; the newline
	    // ends the message.
	    socket.getOutputStream().write((line + "\n").getBytes("8859_1"));
	}

	// reads a line holding the command and pairs of the given one, in any order
	Hashtable expect(String line) throws IOException
	{
	    String got = in.readLine();
	    assertNotNull("closed, expected " + line, got);
	    // Both lines are parsed, so the command compares under _command and escaped values compare
	    // decoded; reply keys that the line does not name are ignored, so expect("connInf
	    // token=P1.c3") accepts "connInf display=4 token=P1.c3 tokenSeq=2".
	    Hashtable params = Protocol.parse(got);
	    Hashtable wanted = Protocol.parse(line);
	    for (Enumeration keys = wanted.keys(); keys.hasMoreElements(); ) {
		Object key = keys.nextElement();
		assertEquals(got, wanted.get(key), params.get(key));
	    }
	    return params;
	}

	void expectClosed() throws IOException
	{
	    // readLine returns null only at end of stream, so this passes once the daemon has closed
	    // its end.
	    assertNull(in.readLine());
	}

	// the error of a protocolErrorInf, after which the daemon closes
	String expectError() throws IOException
	{
	    String error = (String) expect("protocolErrorInf state=disconnected").get("error");
	    expectClosed();
	    return error;
	}
    }

    // a terminal whose unnamed card the daemon asks to read
    private Term cardInserted() throws IOException
    {
	Term t = new Term();
	// Type card is one the terminal could not name, so SmartCardID asks the terminal to read it,
	// listing the scConfigData types joined with commas, instead of a session starting.
	t.send("infoReq event=insert type=card id=3b6e hw=P1 sn=f6 tokenSeq=1");
	// The tag must come back in the infoSmartCard answer.
	t.tag = (String) t.expect("smartCardInf types=MicroPayflex,JavaCard").get("tag");
	return t;
    }

    @Test
    public void startServesSeveralTerminalsAndAnswersKeepAlives() throws Exception
    {
	start("");
	Term first = new Term();
	Term second = new Term();
	first.send("keepAliveReq hw=P1 sn=1 pktCount=5 latency=3");
	second.send("keepAliveReq hw=P1 sn=2 pktCount=7");
	// The replies are read in the opposite order of the requests, which only passes if each
	// connection is served on its own.
	second.expect("keepAliveCnf");
	first.expect("keepAliveCnf");
    }

    @Test
    public void connectionsFromOutsideTheNetworksAreClosedUnlessLANIsAllowed() throws Exception
    {
	start("networks=10.0.0.0/255.0.0.0\n");
	new Term().expectClosed();
	// A second daemon on a new port; the reloaded settings now allow LAN connections, so the same
	// address is served.
	start("networks=10.0.0.0/255.0.0.0\nallowLANConnections=true\n");
	Term lan = new Term();
	lan.send("keepAliveReq hw=P1 sn=1");
	lan.expect("keepAliveCnf");
    }

    @Test
    public void idleTerminalIsProbedThenClosed() throws Exception
    {
	// With a 500 ms timeout the test expects a keepAliveInf after half a second of silence, a
	// keepAliveCnf for the terminal's keepAliveReq, and the close once the next probe goes
	// unanswered; every wait fits within Term's 5 s.
	start("timeout=500\n");
	Term t = new Term();
	t.expect("keepAliveInf");
	t.send("keepAliveReq hw=P1 sn=1");
	t.expect("keepAliveCnf");
	t.expect("keepAliveInf");
	t.expectClosed();
    }

    @Test
    public void badInputIsAProtocolErrorThatCloses() throws Exception
    {
	start("");
	// A word without '=' after the command makes Protocol.parse return null; a line starting with
	// a pair has no _command; a keepAliveReq without hw gets an error quoting its sn.
	String[][] cases = {
	    { "keepAliveReq hw=P1 stray", "does_not_parse" },
	    { "hw=P1 sn=1", "missing command" },
	    { "keepAliveReq sn=7", "Missing hw string from : 7. Check hardware" } };
	for (int i = 0; i < cases.length; i++) {
	    // A fresh connection for each case, since each error closes its connection.
	    Term t = new Term();
	    t.send(cases[i][0]);
	    assertEquals(cases[i][1], t.expectError());
	}
    }

    @Test
    public void eachTokenKeepsItsSessionOnEveryConnection() throws Exception
    {
	start("");
	Term first = new Term();
	first.send("infoReq event=insert type=pseudo id=a1 hw=CoronaP1 sn=a1 tokenSeq=1");
	// AuthRecord.sessionDisplay gives a new token the next number of one counter shared by all
	// terminals, and keeps that number for the token.
	String display = (String) first.expect("connInf token=SunRayP1.a1 tokenSeq=1").get("display");
	Term second = new Term();
	second.send("infoReq event=insert type=JavaCard id=b2 hw=P1 sn=b2 tokenSeq=1");
	assertNotEquals(display, second.expect("connInf token=JavaCard.b2 tokenSeq=1").get("display"));
	first.socket.close();
	Term again = new Term();
	// The first connection is closed, but the sessions table is keyed by token, so the same token
	// on a new connection gets the same display.
	again.send("infoReq event=insert type=pseudo id=a1 hw=CoronaP1 sn=a1 tokenSeq=4");
	again.expect("connInf token=SunRayP1.a1 tokenSeq=4 display=" + display);
    }

    @Test
    public void connRspJoinsOnlyForTheLastTokenSeq() throws Exception
    {
	start("");
	Term t = new Term();
	t.send("infoReq event=insert type=pseudo id=c3 hw=P1 sn=c3 tokenSeq=2");
	t.expect("connInf token=P1.c3 tokenSeq=2");
	// The connRsp naming the old tokenSeq 1 must not log a join; only the one for tokenSeq 2
	// should, with its cipher.
	t.send("connRsp tokenSeq=1 hw=P1 sn=c3 cipher=stale");
	t.send("connRsp tokenSeq=2 hw=P1 sn=c3 cipher=ARCFOUR");
	t.send("keepAliveReq hw=P1 sn=c3");
	t.expect("keepAliveCnf");
	// AuthRecord.connRsp logs "<address> joined session: token P1.c3, display N, " followed by
	// Crypto's "cipher=" text.
	assertTrue(log.toString().contains("joined session: token P1.c3, display "));
	assertTrue(log.toString().contains(", cipher=ARCFOUR"));
	assertFalse(log.toString().contains("cipher=stale"));
    }

    @Test
    public void sampleSessionReadsACardAndLogsItsInsertAndRemoval() throws Exception
    {
	File events = File.createTempFile("events", ".log");
	events.deleteOnExit();
	start("eventLog=" + events.getPath() + "\n");
	Term t = new Term();
	t.send("infoReq event=insert type=pseudo id=080020a1b2c3 hw=CoronaP1 sn=080020a1b2c3 tokenSeq=1");
	String own = (String) t.expect("connInf token=SunRayP1.080020a1b2c3 tokenSeq=1").get("display");
	t.send("connRsp tokenSeq=1 hw=CoronaP1 sn=080020a1b2c3");
	// A second, unnamed card inserted while the first session is on.
	t.send("infoReq event=insert type=card id=3b6e hw=CoronaP1 sn=080020a1b2c3 tokenSeq=2");
	String tag = (String) t.expect("smartCardInf types=MicroPayflex,JavaCard").get("tag");
	// SmartCardID copies into the answer the insert keys it lacks, such as tokenSeq=2, before the
	// session goes on.
	t.send("infoSmartCard tag=" + tag + " type=MicroPayflex id=5001 hw=CoronaP1 sn=080020a1b2c3");
	t.expect("discInf");
	t.expect("connInf token=MicroPayflex.5001 tokenSeq=2");
	// Removing the card is expected to bring back the terminal's own token and its first display.
	t.send("infoReq event=remove type=card id=0 hw=CoronaP1 sn=080020a1b2c3");
	t.expect("discInf");
	t.expect("connInf token=SunRayP1.080020a1b2c3 tokenSeq=2 display=" + own);
	// Admin.userEvent appends "<time> <event> token=... terminal=...", so the leading space parts
	// the event from the time and the trailing space ends the field.
	String logged = new String(Files.readAllBytes(events.toPath()), "8859_1");
	assertTrue(logged, logged.contains(" insert token=pseudo.080020a1b2c3 terminal=SunRayP1.080020a1b2c3 "));
	assertTrue(logged, logged.contains(" insert token=MicroPayflex.5001 "));
	assertTrue(logged, logged.contains(" remove token=MicroPayflex.5001 "));
    }

    @Test
    public void unclaimedTokensAndTerminalsWithoutSerialAreRefused() throws Exception
    {
	start("");
	Term t = new Term();
	// Type badge is in neither terminalTokens nor scConfigData, so AuthModule.select returns null
	// for it.
	t.send("infoReq event=insert type=badge id=9 hw=P1 sn=d4 tokenSeq=1");
	assertTrue(t.expectError().startsWith("unclaimed token"));
	t = new Term();
	t.send("infoReq event=insert type=pseudo id=9 hw=P1 tokenSeq=1");
	assertEquals("terminal must supply unique hw.sn params", t.expectError());
    }

    @Test
    public void discReqEndsTheRecordAndARedirectCloses() throws Exception
    {
	start("");
	Term t = new Term();
	t.send("infoReq event=insert type=pseudo id=e5 hw=P1 sn=e5 tokenSeq=1");
	t.expect("connInf token=P1.e5 tokenSeq=1");
	// AuthRecord.controlRsp only logs the params with the record's key; no reply is expected.
	t.send("controlRsp hw=P1 sn=e5 status=ok");
	t.send("infoRsp hw=P1 sn=e5");
	// an infoReq with no event goes to the record like any other
	t.send("infoReq type=pseudo id=e5 hw=P1 sn=e5");
	// AuthRecord.message writes discInf, marks the action pending and ends the record, so the
	// replayed infoReq reconnects under the last tokenSeq, 1.
	t.expect("discInf");
	t.expect("connInf token=P1.e5 tokenSeq=1");
	// AuthRecord.message ends the record on discReq and returns false.
	t.send("discReq hw=P1 sn=e5");
	t.send("infoReq event=insert type=pseudo id=e5 hw=P1 sn=e5 tokenSeq=2");
	// a new record: no discInf first
	t.expect("connInf token=P1.e5 tokenSeq=2");
	assertTrue(log.toString().contains("controlRsp IEEE802.e5: "));
	t.send("discReq cause=redirect hw=P1 sn=e5");
	t.expectClosed();
    }

    @Test
    public void wrongSmartCardAnswersEndTheConnection() throws Exception
    {
	start("timeout=1000\n");
	Term t = cardInserted();
	// The tag with an extra "0" fails SmartCardID's tag check; the next answer names a type not in
	// scConfigData.
	t.send("infoSmartCard tag=" + t.tag + "0 type=JavaCard id=1 hw=P1 sn=f6");
	t.expectClosed();
	t = cardInserted();
	t.send("infoSmartCard tag=" + t.tag + " type=Visa id=1 hw=P1 sn=f6");
	t.expectClosed();
	t = cardInserted();
	t.send("infoSmartCard tag=" + t.tag + " type=JavaCard id=1 hw=P1 sn=f6");
	t.expect("connInf token=JavaCard.1");
	// answered already: nothing is asked
	t.send("infoSmartCard tag=" + t.tag + " type=JavaCard id=1 hw=P1 sn=f6");
	// SmartCardID cleared its question on the first answer, so this second one has no card being
	// read.
	t.expectClosed();
	t = cardInserted();
	// the probe comes a timeout after the question: the answer is late
	t.expect("keepAliveInf");
	// SmartCardID refuses only when the clock is strictly past its deadline, so the 50 ms sleep
	// puts the answer past it even if the probe came right at it.
	Thread.sleep(50);
	t.send("infoSmartCard tag=" + t.tag + " type=JavaCard id=1 hw=P1 sn=f6");
	t.expectClosed();
    }
}
