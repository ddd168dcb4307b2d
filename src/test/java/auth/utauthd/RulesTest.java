package auth.utauthd;

import auth.protocol.AuthWriter;
import auth.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest {

    @Test
    public void escapedValuesComeBackFromTheWire() throws Exception
    {
	ByteArrayOutputStream wire = new ByteArrayOutputStream();
	Hashtable params = new Hashtable();
	params.put("error", "100% = bad\r\n");
	assertTrue(new AuthWriter(wire).write("protocolErrorInf", params));
	String line = wire.toString("8859_1");
	assertEquals("protocolErrorInf error=100%25%20%3D%20bad%0D%0A\n", line);
	Hashtable parsed = Protocol.parse(line.substring(0, line.length() - 1));
	assertEquals("protocolErrorInf", parsed.remove("_command"));
	assertEquals(params, parsed);
    }

    @Test
    public void strayWordsAndBadEscapesDoNotParse()
    {
	assertNull(Protocol.parse("infoReq event=insert stray"));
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
	mutex.lock();
    }
}
