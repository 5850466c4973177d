/*
 * Checks that LongSMSMerger joins the parts of a long message in part order and reports the
 * message once, through its callback, only when every part has arrived. The instance initializer
 * registers a callback that records each finished message as "from:content". JUnit builds a new
 * test instance for each test, so both the list and the merger start empty every time. Each
 * LongMsg here is built from a sender, a part number, a part count and the text.
 */
package com.bridevel.server.longsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LongSMSMergerTest
{
	private final List<String> merged = new ArrayList<String>();
	private final LongSMSMerger merger = new LongSMSMerger();
	{
		merger.setCbevent(new LongSMSCBEvent() {
			public void onFinished(LongMsg inMsg)
			{
				merged.add(inMsg.getFrom() + ":" + inMsg.getContent());
			}
		});
	}

	@Test
	public void partsOutOfOrderAreJoinedInOrderOnce()
	{
		merger.addMoToLongSMSMap(new LongMsg("138", 3, 3, "C"));
		// A part from another sender, "139", must not mix into the parts from "138" or complete
		// them.
		merger.addMoToLongSMSMap(new LongMsg("139", 1, 2, "x"));
		merger.addMoToLongSMSMap(new LongMsg("138", 1, 3, "A"));
		assertTrue(merged.isEmpty());
		// Only this last missing part completes "138", and the parts are joined as 1, 2, 3
		// although they arrived as 3, 1, 2.
		merger.addMoToLongSMSMap(new LongMsg("138", 2, 3, "B"));
		assertEquals("[138:ABC]", merged.toString());
	}

	@Test
	public void repeatedPartDoesNotComplete()
	{
		merger.addMoToLongSMSMap(new LongMsg("138", 1, 3, "A"));
		merger.addMoToLongSMSMap(new LongMsg("138", 2, 3, "B"));
		// A second copy of part 2 makes three arrivals but only two distinct parts, so nothing may
		// be reported yet.
		merger.addMoToLongSMSMap(new LongMsg("138", 2, 3, "B"));
		assertTrue(merged.isEmpty());
		merger.addMoToLongSMSMap(new LongMsg("138", 3, 3, "C"));
		assertEquals("[138:ABC]", merged.toString());
	}
}
