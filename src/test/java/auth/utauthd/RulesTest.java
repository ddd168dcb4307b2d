/*
 * Checks single rules of the daemon without running it: escaped values surviving AuthWriter and
 * Protocol.parse, the input parse rejects, the network check, the Mutex refusing reentry, and
 * WatchIO serving later requests after one is dropped and a listener throws.
 */
package auth.utauthd;

import auth.protocol.AuthWriter;
import auth.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest {

    @Test
    public void escapedValuesComeBackFromTheWire() throws Exception
    {
	ByteArrayOutputStream wire = new ByteArrayOutputStream();
	Hashtable params = new Hashtable();
	// Holds all five escaped characters: '%' as %25, space %20, '=' %3D, CR %0D, LF %0A.
	params.put("error", "100% = bad\r\n");
	assertTrue(new AuthWriter(wire).write("protocolErrorInf", params));
	String line = wire.toString("8859_1");
	assertEquals("protocolErrorInf error=100%25%20%3D%20bad%0D%0A\n", line);
	// The newline is cut before parsing; removing _command leaves only the pairs, which must equal
	// the map written.
	Hashtable parsed = Protocol.parse(line.substring(0, line.length() - 1));
	assertEquals("protocolErrorInf", parsed.remove("_command"));
	assertEquals(params, parsed);
    }

    @Test
    public void strayWordsAndBadEscapesDoNotParse()
    {
	assertNull(Protocol.parse("infoReq event=insert stray"));
	// After '%' only one char follows, so decode's i+2 check fails; "zz" gives Character.digit -1.
	assertNull(Protocol.parse("infoReq id=%4"));
	assertNull(Protocol.parse("infoReq id=%zz"));
    }

    @Test
    public void anAddressIsAllowedWhenItLiesInANetworkUnderItsMask()
    {
	Configuration.networks = new Vector();
	Configuration.networks.addElement("10.0.0.0/255.0.0.0");
	Configuration.networks.addElement("192.168.4.0/255.255.255.0");
	assertTrue(GroupManager.isNetworkAllowed(new Long(0xC0A804FEL)));   // 192.168.4.254
	assertFalse(GroupManager.isNetworkAllowed(new Long(0xC0A805FEL)));  // 192.168.5.254
    }

    @Test(expected = DeadlockException.class)
    public void theHolderTakingTheMutexAgainIsADeadlock() throws Exception
    {
	Mutex mutex = new Mutex();
	mutex.lock();
	assertTrue(mutex.assertOwner());
	// Mutex.lock sees the caller already owns it and throws before waiting.
	mutex.lock();
    }

    // a request due at once whose listener counts down called, waits for release, then fails
    private static WatchIORequest failing(final CountDownLatch called, final CountDownLatch release) throws Exception
    {
	// The timeout stays 0, so WatchIO.add sets the deadline to now and the request comes due at
	// once.
	return new WatchIORequest(SocketChannel.open().socket(), (short) 1, new WatchIOListener() {
	    public boolean watchIOEvent(short eventType, Object futureWork)
	    {
		called.countDown();
		try {
		    release.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		throw new IllegalStateException("listener fails");
	    }
	}, true, "failing");
    }

    @Test
    public void aRequestThatFailsKeepsNoOtherWaiting() throws Exception
    {
	SocketChannel closed = SocketChannel.open();
	closed.close();
	// The closed channel cannot be made non-blocking, so WatchIO logs and drops this request; its
	// null listener is never called.
	WatchIO.add(new WatchIORequest(closed.socket(), (short) 1, null, true, "closed"));
	CountDownLatch first = new CountDownLatch(1), both = new CountDownLatch(2), release = new CountDownLatch(1);
	WatchIO.add(failing(first, release));
	// WatchIO waits in the first listener while two more requests come due
	assertTrue(first.await(5, TimeUnit.SECONDS));
	// WatchIO calls listeners one after another on its one thread, so these two can only fire
	// after the first listener throws and WatchIO catches it.
	WatchIO.add(failing(both, release));
	WatchIO.add(failing(both, release));
	release.countDown();
	assertTrue(both.await(5, TimeUnit.SECONDS));
    }
}
