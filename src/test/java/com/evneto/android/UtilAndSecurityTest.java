/*
 * Checks the display helpers in Util, the rules of bills, how AsyncRemoteImageViewLoader handles a
 * whole and a truncated image download, and the round trip through SecurityUtils. It also checks
 * how Evneto stores bank credentials under a seed kept in shared preferences. Robolectric supplies
 * the application, its cache directory and its preferences. Date tests swap the JVM default time
 * zone and restore it afterwards. The download test runs a small socket server on a background
 * thread.
 */
package com.evneto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.SharedPreferences;

import com.evneto.android.domain.BillAbstract;
import com.evneto.android.domain.User;

/** The formats the screens show, the bills' rules, the image cache's downloads and the encryption that keeps stored bank credentials. */
@RunWith(RobolectricTestRunner.class)
public class UtilAndSecurityTest {

	@Test
	public void formatsPesosNumbersAndHashes() {
		// Dots separate thousands and no decimals are shown: 1234567.0 gives "$1.234.567", and
		// zero gives "$0".
		assertEquals("$1.234.567", Util.formatCurrency(1234567.0));
		assertEquals("$0", Util.formatCurrency(0));
		assertEquals("1234567", Util.formatNumberNoSeparator(1234567));
		// This is the standard SHA-1 test vector for "abc", given as 40 lowercase hex characters.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Util.sha1("abc"));
	}

	@Test
	public void formatsServerIsoDatesInTheDeviceZone() {
		TimeZone zone = TimeZone.getDefault();
		// Fixing the zone to UTC makes the expected hours independent of the machine; the finally
		// block restores the original zone for the other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			String pattern = "dd-MM-yyyy 'a las' HH:mm";
			assertEquals("12-05-2014 a las 15:30", Util.formatISODateString("2014-05-12T15:30:00Z", pattern));
			// The offset is applied: 15:30 at -04:00 is 19:30 UTC.
			assertEquals("12-05-2014 a las 19:30", Util.formatISODateString("2014-05-12T15:30:00.000-04:00", pattern));
			// Input that is not an ISO date comes back unchanged.
			assertEquals("ayer", Util.formatISODateString("ayer", pattern));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void coolDateShowsTimeAyerDayMonthOrFullDate() {
		Calendar day = Calendar.getInstance();
		assertTrue(Util.formatCoolDate(day.getTime()).matches("\\d\\d:\\d\\d"));
		day.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals("ayer", Util.formatCoolDate(day.getTime()));
		day = Calendar.getInstance();
		// Moves two days back, or two days forward during the first two days of the year. The date
		// then stays in the same year and is neither today nor yesterday, so it shows as a day and
		// a month name.
		day.add(Calendar.DAY_OF_YEAR, day.get(Calendar.DAY_OF_YEAR) > 2 ? -2 : 2);
		assertTrue(Util.formatCoolDate(day.getTime()).matches("\\d{1,2} \\S+"));
		day.set(2013, Calendar.MAY, 12);
		// A date in another year gets the full dd-MM-yyyy form.
		assertEquals("12-05-2013", Util.formatCoolDate(day.getTime()));
	}

	@Test
	public void billRulesCompareAmountsByValueAndTakeBillsWithNoDestinataries() {
		Bill bill = new Bill();
		bill.setSubject("Almuerzo");
		// A bill with only a subject is invalid both for email and for POS.
		assertFalse(bill.isValid());
		assertFalse(bill.isValidForPos());
		BillAbstract paid = new BillAbstract();
		paid.setType(BillType.EMAIL.value());
		paid.setAmount(Double.valueOf(15000));
		paid.setPayed(Double.valueOf(15000));
		// Amount and payed are two distinct Double objects of 15000, so completion has to compare
		// them by value.
		assertTrue(paid.isCompleted());
	}

	@Test
	public void aDownloadedImageLeavesNoOpenFileAndOneCutMidwayIsNotCached() throws Exception {
		// Binds loopback on a free port with a backlog of 2. It answers two requests in turn: a
		// full 10-byte body, then 5 bytes under a Content-Length of 10.
		ServerSocket images = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				for (String body : new String[] { "0123456789", "01234" }) {
					Socket s = images.accept();
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n" + body).getBytes("UTF-8"));
					// The pause lets the client read the bytes already sent before the reset
					// arrives.
					Thread.sleep(300);
					s.setSoLinger(true, 0); // the connection is then reset, as a network failure does
					s.close();
				}
			} catch (Exception e) {
			}
		}).start();
		String address = "http://127.0.0.1:" + images.getLocalPort() + "/";
		File whole = new File(RuntimeEnvironment.getApplication().getCacheDir(), "entera");
		File cut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cortada");
		assertTrue(AsyncRemoteImageViewLoader.downloadBitmap(address + "entera.png", whole));
		assertEquals(10, whole.length());
		// /proc/self/fd lists this process's open descriptors. None may still resolve to the
		// downloaded file, so the download must have closed it.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(whole.getCanonicalPath().equals(fd.getCanonicalPath()));
		}
		// A body cut short of its Content-Length makes downloadBitmap return false and leaves no
		// file behind.
		assertFalse(AsyncRemoteImageViewLoader.downloadBitmap(address + "cortada.png", cut));
		assertFalse(cut.exists());
		images.close();
	}

	@Test
	public void decryptGivesBackTheTextOnlyForItsSeedAndIntactText() {
		String secret = SecurityUtils.encrypt("{\"clave\":\"1111\"}", "semilla", null);
		assertFalse(secret.contains("1111"));
		assertEquals("{\"clave\":\"1111\"}", SecurityUtils.decrypt(secret, "semilla", null));
		assertNull(SecurityUtils.decrypt(secret, "otra", null));
		// Changes the character at index 30 of the Base64 text, to A or, if it is already A, to B.
		// Decrypting that tampered text must give null.
		char c = secret.charAt(30);
		assertNull(SecurityUtils.decrypt(secret.substring(0, 30) + (c == 'A' ? 'B' : 'A') + secret.substring(31), "semilla", null));
		assertNull(SecurityUtils.decrypt("no es base64!", "semilla", null));
		// A short Base64 string that encrypt never produced also gives null.
		assertNull(SecurityUtils.decrypt("AAAA", "semilla", null));
	}

	@Test
	public void evnetoKeepsBankCredentialsEncryptedUnderItsSeed() {
		Evneto app = (Evneto) RuntimeEnvironment.getApplication();
		// Credentials are stored per user, so a token and a user with id 7 are set first.
		app.setAppToken("token");
		User user = new User();
		user.setId(7L);
		app.updateUser(user);
		Map<String, String[]> values = new HashMap<String, String[]>();
		values.put("rut", new String[] { "11.111.111-1" });
		values.put("clave", new String[] { "1111" });
		app.storeCredentials(1L, values);

		SharedPreferences stored = app.getSharedPreferences(Evneto.KH_STORED_CREDENTIALS, 0);
		// The seed lives in this same preferences file under Evneto.SEED. The key "7-1" is the
		// user id followed by the bank id, and its value must not contain the password in clear.
		assertFalse(stored.getString("7-1", "").contains("1111"));
		Map<String, String> read = app.getStoredCredentials(1L);
		assertEquals("11.111.111-1", read.get("rut"));
		assertEquals("1111", read.get("clave"));

		// A replaced seed no longer opens them: they read as none and are dropped.
		stored.edit().putString(Evneto.SEED, "otra semilla").commit();
		assertTrue(app.getStoredCredentials(1L).isEmpty());
		assertFalse(app.hasStoredCredentials(1L));
	}
}
