/*
 * Checks that a CTC client's login and logout on CTCSocketServerMT reach the registered
 * IForwardManager as one add and then one remove of client "mt1" with user "CTC". The forward
 * manager only records each call as a text event, so the test can compare the whole sequence at
 * the end. The channel is started and the server run before the channel is registered, and the
 * finally block stops both even when an assertion fails.
 */
package com.bridevel.server;

import static org.junit.Assert.assertEquals;

import com.bridevel.message.CTCLogoutResp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CTCSocketServerMTTest
{
	@Test
	public void loginAndLogoutReachTheForwardManager() throws Exception
	{
		// Synchronized because the forward manager callbacks may run on server threads while the
		// test thread reads the list.
		final List<String> _events = Collections.synchronizedList(new ArrayList<String>());
		CTCSocketServerMT _server = CTCSocketServerMT.getInstance(28021);
		_server.registeForwardManager(new IForwardManager() {
			public boolean addClientUser(String clientId, String user)
			{
				return _events.add("add " + clientId + " " + user);
			}

			public boolean removeClientUser(String clientId, String user)
			{
				return _events.add("remove " + clientId + " " + user);
			}
		});
		AppTester _chan = new AppTester();
		_chan.start(_server);
		_server.startRun();
		_server.registerChan(_chan);
		try
		{
			CtcClient _client = new CtcClient(28021);
			assertEquals(0, _client.login("mt1", "pass"));
			// The head sent here is answered by the CTCLogoutResp read on the next line.
			_client.sendHead(2, 2);
			_client.read(new CTCLogoutResp());
			// Waiting for the server to close the connection lets both callbacks finish before the
			// list is compared; the result itself is not asserted.
			_client.isClosedByServer();
			assertEquals(Arrays.asList("add mt1 CTC", "remove mt1 CTC"), _events);
		}
		finally
		{
			_server.stopRun();
			_chan.stop();
		}
	}
}
