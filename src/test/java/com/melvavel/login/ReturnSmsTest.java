/*
 * Checks that ReturnSms.parser turns the gateway's XML reply into fields, for a success reply with
 * every count and for a failure reply that carries only a status and a message.
 */
package com.melvavel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvavel.AppTestCase;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ReturnSmsTest extends AppTestCase {

	static ReturnSms parse(String xml) throws Exception {
		// Encodes as UTF-8, the encoding both replies declare, so the non-ASCII message in the
		// second reply is read back unchanged.
		return ReturnSms.parser(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void readsTheGatewaysReply() throws Exception {
		ReturnSms sms = parse("<?xml version=\"1.0\" encoding=\"utf-8\" ?><returnsms><returnstatus>Success</returnstatus>"
			+ "<message>ok</message>\n<remainpoint> 12.5 </remainpoint><taskID>1504</taskID><successCounts>3</successCounts>"
			+ "</returnsms>");
		assertTrue(sms.returnstatus);
		assertEquals("ok", sms.message);
		// The reply wraps 12.5 in spaces, so the parse must trim before converting; a delta of 0
		// demands exactly 12.5.
		assertEquals(12.5f, sms.remainpoint, 0);
		assertEquals("1504", sms.taskId);
		assertEquals(3, sms.successCounts);
		// The status Faild reads as false.
		sms = parse("<?xml version=\"1.0\" encoding=\"utf-8\" ?><returnsms><returnstatus>Faild</returnstatus>"
			+ "<message>余额不足</message></returnsms>");
		assertFalse(sms.returnstatus);
		assertEquals("余额不足", sms.message);
	}
}
