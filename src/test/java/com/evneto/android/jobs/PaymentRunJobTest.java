package com.evneto.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.evneto.android.Evneto;
import com.evneto.android.NetworkTester;
import com.evneto.android.R;
import com.evneto.android.activities.BrowsableActivity;
import com.evneto.android.activities.ExitActivity;
import com.evneto.android.activities.FormActionActivity;
import com.evneto.android.automaton.Automaton;
import com.evneto.android.automaton.FormAction;
import com.evneto.android.automaton.WebClient;
import com.evneto.android.automaton.WebClientKitkat;
import com.evneto.android.automaton.dto.DataDTO;
import com.evneto.android.automaton.dto.FormDataDTO;
import com.evneto.android.automaton.dto.FormFieldDTO;
import com.evneto.android.automaton.dto.TextFieldDTO;
import com.evneto.android.widgets.AbstractCell;
import com.evneto.android.widgets.CoordinatesCell;
import com.evneto.android.widgets.MapSelectCell;
import com.evneto.android.widgets.NumberCell;
import com.evneto.android.widgets.RutCell;
import com.evneto.android.widgets.SelectCell;
import com.evneto.android.widgets.TextCell;

/**
 * Job 15, the bank payment run: a payment link starts the payment's automaton, downloaded from the
 * stand-in, and the app's own WebClient drives the stand-in's bank. Robolectric's WebView runs no
 * script, so the test plays the page: it fetches the bank's pages from the stand-in, reports each
 * finished load to the WebViewClient the app set, answers each script the client evaluates from
 * that page's HTML (a form's submit posts it to the bank), and calls the client's JavaScript
 * interface as the injected script would.
 */
public class PaymentRunJobTest extends JobTest {

	private static final String BASE = "http://127.0.0.1:8765/";
	private WebClient client;
	private WebView web;
	private WebClientKitkat bridge;
	private String requested, evaluated, html = "";
	private String[] submitted;
	private boolean injected, bankDown;
	private int lost;
	private FormActionActivity confirm;

	@Test
	public void payingTakesTheBankDataAndEndsOnTheSuccessScreen() throws Exception {
		pay(1002, 3);
		FormActionActivity login = form("login");
		assertTrue(cells(login).get("username") instanceof RutCell);
		assertTrue(cells(login).get("password") instanceof TextCell);
		// The RUT goes in through the app's own keyboard, shown while its field has the focus.
		View keyboard = login.findViewById(R.id.rutKeyboard);
		runUntil(() -> keyboard.getVisibility() == View.VISIBLE);
		for (char c : "333333333".toCharArray()) {
			button(keyboard, String.valueOf(c)).performClick();
		}
		// The password left empty: the form says so and sends nothing.
		shadowOf(login).clickMenuItem(R.id.next);
		assertTrue(ShadowToast.showedToast(login.getString(R.string.formValidationError)));
		type(login, "password", "3333");
		shadowOf(login).clickMenuItem(R.id.next);

		Intent exit = confirm(1);
		Map<String, AbstractCell> cells = cells(confirm);
		assertTrue(cells.get("source-account") instanceof MapSelectCell);
		assertTrue(cells.get("reason") instanceof SelectCell);
		assertTrue(cells.get("transfer-key") instanceof NumberCell);
		assertTrue(cells.get("coords") instanceof CoordinatesCell);
		View coordinates = cells.get("coords").getView();
		assertEquals("A1", text(coordinates, R.id.firstCoordinateLabel));
		assertEquals("E5", text(coordinates, R.id.thirdCoordinateLabel));
		ExitActivity done = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
		assertEquals(app.getString(R.string.paymentSuccessMessage), text(done.getWindow().getDecorView(), R.id.message));
		// What the payer typed and picked, and what the page gave, are the automaton's parameters.
		Map<String, String[]> params = app.getGlobalParameters();
		assertArrayEquals(new String[] { "333333333" }, params.get("username"));
		assertArrayEquals(new String[] { "3300033333" }, params.get("source-account"));
		assertArrayEquals(new String[] { "1" }, params.get("reason"));
		assertArrayEquals(new String[] { "12", "34", "56" }, params.get("coords"));
		assertArrayEquals(new String[] { "3300033333" }, params.get("account-number"));
		runUntil(() -> stream().contains("Pago recibido"));
		assertTrue(stream().contains("Transferencia en curso"));
		assertFalse(app.isRunningAutomaton());
	}

	@Test
	public void aTransferTheBankSchedulesEndsDelayed() throws Exception {
		pay(1003, 2);
		login("22.222.222-2", "2222");
		Intent exit = confirm(0);
		assertEquals(app.getString(R.string.paymentSucessDelayedTitle), exit.getStringExtra("title"));
		assertEquals("Banco del Pacífico hará la transferencia el próximo día hábil.", exit.getStringExtra("message"));
		runUntil(() -> stream().contains("Pago programado"));
		assertTrue(stream().contains("Transferencia en curso"));
	}

	@Test
	public void aTransferTheBankRejectsEndsOnTheErrorScreenAndIsCancelled() throws Exception {
		pay(1002, 1);
		login("33.333.333-3", "3333");
		Intent exit = confirm(0);
		assertEquals("Transferencia rechazada", exit.getStringExtra("title"));
		runUntil(() -> !app.isRunningAutomaton() && stream().contains("Pago cancelado"));
		assertTrue(stream().contains("Transferencia en curso"));
	}

	@Test
	public void fieldsTheAutomatonNamesByQuotedAttributesAreRead() throws Exception {
		pay(1002, 3);
		login("33.333.333-3", "3333");
		// The automaton names the transfer page's elements as [id='x'], in quotes.
		for (FormFieldDTO field : ((FormAction) app.getCurrentAutomaton().getAction("confirm")).getForm().getFields()) {
			for (DataDTO data : field instanceof TextFieldDTO ? new FormDataDTO() : ReflectionHelpers.<FormDataDTO>getField(field, "formData")) {
				data.setSelector(data.getSelector().replaceAll("#([\\w-]+)", "[id='$1']"));
			}
		}
		confirm(1);
		assertEquals("C4", text(cells(confirm).get("coords").getView(), R.id.secondCoordinateLabel));
		assertArrayEquals(new String[] { "3300033333" }, app.getGlobalParameters().get("source-account"));
	}

	@Test
	public void aBankPageThatFillsInLateIsStillRead() throws Exception {
		bankDown = true;
		lost = 2; // the page, still loading, drops the first helper scripts put into it
		pay(1002, 3);
		runUntil(() -> requested != null && requested.startsWith(BASE + "bank/3/login"));
		shadowOf(web).getWebViewClient().onPageFinished(web, requested); // the page comes up empty
		runUntil(() -> evaluated != null && evaluated.contains("login-form"));
		app.getCurrentAutomaton().getCurrentAction().scheduleTests(); // what actionDone runs for an action that tests at once
		html = http(requested, null, null); // then its form shows
		form("login");
	}

	@Test
	public void aBankThatNeverAnswersEndsOnTheErrorScreen() throws Exception {
		bankDown = true;
		pay(1002, 3);
		runUntil(() -> requested != null && requested.startsWith(BASE + "bank/3/login"));
		Automaton automaton = app.getCurrentAutomaton();
		new Thread(automaton::doTimeout).start(); // what the automaton's 90 s timer runs
		Intent exit = runUntilStarted(ExitActivity.class);
		assertEquals(app.getString(R.string.automatonFailureTitle), exit.getStringExtra("title"));
		assertEquals(app.getString(R.string.automatonFailureMessage), exit.getStringExtra("message"));
		runUntil(() -> server.dumps.size() == 1);
	}

	@Test
	public void aDocumentTheAppCannotReadEndsOnTheDownloadErrorScreen() throws Exception {
		// A sale beyond the automaton's Integer amount: the stand-in serves it, the parser fails.
		http("app/1.2/login", "username=ana@ejemplo.cl&password=ana123&appToken=ana", null);
		String sale = http("app/1.2/posBill", "merchant.id=11&amount=3000000000", "ana");
		pay(Long.parseLong(find(sale, "\"paymentId\":\"(\\d+)\"")), 3);
		Intent exit = runUntilStarted(ExitActivity.class);
		assertTrue(app.getAutomatonsSource().contains("<Amount>3000000000</Amount>")); // downloaded, then refused
		assertEquals(app.getString(R.string.unableToInitPayment), exit.getStringExtra("message"));
		assertFalse(app.isRunningAutomaton());
	}

	@Test
	public void bankDataStoredOnRequestSignInTheNextPayment() throws Exception {
		signIn("carla@ejemplo.cl", "carla123");
		pay(1002, 3);
		// A wrong password, stored when asked: the bank refuses it and the app forgets it.
		login("33.333.333-3", "9999");
		answerStorePrompt(DialogInterface.BUTTON_POSITIVE);
		FormActionActivity again = form("login");
		assertTrue(ShadowToast.showedToast("RUT o clave incorrectos"));
		assertFalse(app.hasStoredCredentials(3L));
		type(again, "username", "33.333.333-3");
		type(again, "password", "3333");
		shadowOf(again).clickMenuItem(R.id.next);
		answerStorePrompt(DialogInterface.BUTTON_POSITIVE);
		String stored = app.getSharedPreferences(Evneto.KH_STORED_CREDENTIALS, 0).getString("3-3", null);
		assertFalse(stored.contains("3333"));
		assertEquals("3333", app.getStoredCredentials(3L).get("password"));
		form("confirm");

		// The next payment at that bank signs in with them: the first form asked for is the transfer's.
		pay(1003, 3);
		form("confirm");
		assertArrayEquals(new String[] { "3333" }, app.getGlobalParameters().get("password"));

		// "No" at another bank stores an empty entry: nothing to fill in, and no prompt there again.
		pay(1003, 1);
		login("33.333.333-3", "3333");
		answerStorePrompt(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(app.hasStoredCredentials(1L));
		assertTrue(app.getStoredCredentials(1L).isEmpty());
		form("confirm");
	}

	@Test
	public void theLoginFormKeepsItsKeyboardAndTermsRight() throws Exception {
		pay(1002, 3);
		ActivityController<FormActionActivity> login = Robolectric.buildActivity(FormActionActivity.class, runUntilStarted(FormActionActivity.class)).setup();
		// The RUT field left at once for the password: the RUT keyboard does not come up later.
		runUntil(() -> cells(login.get()).size() == 2 && cells(login.get()).get("username").getFieldView().hasFocus());
		cells(login.get()).get("password").getFieldView().requestFocus();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.GONE, login.get().findViewById(R.id.rutKeyboard).getVisibility());
		// Turned: this form asks no notice before the transfer, so no terms show.
		login.recreate();
		assertEquals(View.GONE, login.get().findViewById(R.id.acceptTermsView).getVisibility());
	}

	// --- the payer

	/** Chooses the bank for the payment on the stand-in, then opens the payment's link. */
	private void pay(long payment, long bank) throws Exception {
		assertTrue(http("app/1.2/updatePosPayment", "paymentId=" + payment + "&bank.id=" + bank, null).contains("\"success\":true"));
		Robolectric.buildActivity(BrowsableActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "pago/" + payment), app, BrowsableActivity.class)).setup();
	}

	private void login(String rut, String password) throws Exception {
		FormActionActivity login = form("login");
		type(login, "username", rut);
		type(login, "password", password);
		shadowOf(login).clickMenuItem(R.id.next);
	}

	/** Fills the transfer form (source account, reason, coordinates, key) and returns the screen the run ends on. */
	private Intent confirm(int reason) throws Exception {
		confirm = form("confirm");
		runUntil(() -> cells(confirm).size() == 4);
		pick(cells(confirm).get("source-account"), 0);
		pick(cells(confirm).get("reason"), reason);
		View coordinates = cells(confirm).get("coords").getView();
		((EditText) coordinates.findViewById(R.id.firstCoordinateField)).setText("12");
		((EditText) coordinates.findViewById(R.id.secondCoordinateField)).setText("34");
		((EditText) coordinates.findViewById(R.id.thirdCoordinateField)).setText("56");
		type(confirm, "transfer-key", "1234");
		shadowOf(confirm).clickMenuItem(R.id.next);
		return runUntilStarted(ExitActivity.class);
	}

	/** Runs until the automaton asks for this action's form, and opens that screen. */
	private FormActionActivity form(String action) throws Exception {
		Intent intent = runUntilStarted(FormActionActivity.class);
		assertEquals(action, intent.getStringExtra("actionName"));
		return Robolectric.buildActivity(FormActionActivity.class, intent).setup().get();
	}

	private Intent runUntilStarted(Class<? extends Activity> type) throws Exception {
		Intent[] found = new Intent[1];
		runUntil(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null;) {
				found[0] = type.getName().equals(i.getComponent().getClassName()) ? i : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private void answerStorePrompt(int which) throws Exception {
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.storePasswordLocallyTitle), shadowOf(prompt).getTitle());
		prompt.getButton(which).performClick();
		runUntil(() -> !prompt.isShowing());
	}

	private static Map<String, AbstractCell> cells(FormActionActivity form) {
		Map<String, AbstractCell> cells = new LinkedHashMap<>();
		List<Fragment> fragments = form.getSupportFragmentManager().getFragments();
		for (Fragment f : fragments != null ? fragments : new ArrayList<Fragment>()) {
			if (f instanceof AbstractCell) {
				cells.put(((AbstractCell) f).getCellId(), (AbstractCell) f);
			}
		}
		return cells;
	}

	private static void type(FormActionActivity form, String cell, String text) {
		((EditText) cells(form).get(cell).getFieldView()).setText(text);
	}

	private static void pick(AbstractCell cell, int option) {
		cell.getFieldView().performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	private static View button(View view, String label) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = button(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// --- the bank's page, played in the app's WebView

	/** Runs the app one main-thread task at a time, playing the page between tasks, until the condition holds. */
	private void runUntil(Callable<Boolean> condition) throws Exception {
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!playPage()) {
				if (main.isIdle()) {
					Thread.sleep(2); // background work (HTTP) or only later tasks
				}
				if (!main.getNextScheduledTaskTime().isZero()) {
					main.runOneTask();
				}
			}
		}
	}

	private boolean playPage() throws Exception {
		Automaton automaton = app.getCurrentAutomaton();
		if (automaton != null && automaton.getWebClient() != null && automaton.getWebClient() != client) {
			client = automaton.getWebClient();
			web = ReflectionHelpers.getField(client, "_webView");
			requested = evaluated = null;
			// The blank page the client loads when it is made.
			shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
			return true;
		}
		if (web == null) {
			return false;
		}
		ShadowWebView page = shadowOf(web);
		if (page.getLastLoadedUrl() != null && !page.getLastLoadedUrl().equals(requested)) {
			requested = page.getLastLoadedUrl();
			if (!bankDown && !requested.equals("about:blank")) {
				load(requested, null);
			}
			return true;
		}
		String script = page.getLastEvaluatedJavascript();
		if (script == null || script == evaluated) {
			return false;
		}
		evaluated = script;
		if (page.getLastEvaluatedJavascriptCallback() == null) {
			// The app's script library, injected; its DOM-ready ticker reports at once.
			if (lost > 0) {
				lost--;
				return true;
			}
			injected = true;
			bridge = (WebClientKitkat) page.getJavascriptInterface(find(script, "(web_client_\\w+)\\.setDomReady"));
			bridge.setDomReady(true);
			return true;
		}
		page.getLastEvaluatedJavascriptCallback().onReceiveValue(answer(script));
		if (submitted != null) {
			String[] form = submitted;
			submitted = null;
			load(form[0], form[1]);
		}
		return true;
	}

	private void load(String address, String form) throws Exception {
		html = http(address, form, null);
		injected = false;
		shadowOf(web).getWebViewClient().onPageFinished(web, address);
	}

	/** What the script gives on the current page, read from its HTML. */
	private String answer(String script) throws Exception {
		if (script.contains("typeof Evneto")) {
			return String.valueOf(!injected);
		}
		if (script.contains("top === self")) {
			return "true";
		}
		Matcher m;
		if (script.contains(".submit()")) {
			String form = find(html, "(<form id='" + find(script, "getElementById\\('([\\w-]+)'\\)") + "'.*?</form>)");
			StringBuilder body = new StringBuilder("x=");
			m = Pattern.compile("type='hidden' name='(\\w+)' value='([^']*)'").matcher(form);
			while (m.find()) {
				body.append('&').append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2), "UTF-8"));
			}
			m = Pattern.compile("elements\\['(\\w+)'\\]\\.(value|selectedIndex) = '([^']*)'").matcher(script);
			while (m.find()) {
				String value = m.group(2).equals("value") ? m.group(3) : options(form, m.group(1)).get(Integer.parseInt(m.group(3)))[0];
				body.append('&').append(m.group(1)).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			submitted = new String[] { BASE + find(form, "action='/([^']*)'"), body.toString() };
			return "true";
		}
		m = Pattern.compile("setParam\\('([\\w-]+)', document.getElementById\\('([\\w-]+)'\\)").matcher(script);
		if (m.find()) {
			do {
				bridge.setParam(m.group(1), inner(m.group(2)));
			} while (m.find());
			return "true";
		}
		// The selector is read from the script's string literal; an id may be written [id='x'].
		m = Pattern.compile("findAll\\('((?:[^'\\\\]|\\\\.)*)'\\)").matcher(script);
		if (m.find()) {
			m = Pattern.compile("#([\\w-]+)( option)?").matcher(m.group(1).replaceAll("\\\\(.)", "$1").replaceAll("\\[id='([\\w-]+)'\\]", "#$1"));
			assertTrue(m.matches());
			if (m.group(2) == null) {
				return JSONObject.quote(inner(m.group(1)));
			}
			JSONObject values = new JSONObject();
			JSONArray labels = new JSONArray();
			for (String[] option : options(html, m.group(1))) {
				values.put(option[0], option[1]);
				labels.put(option[1]);
			}
			return script.contains("values[") ? values.toString() : labels.toString();
		}
		m = Pattern.compile("getElementById\\('([\\w-]+)'\\) != null").matcher(script);
		if (m.find()) {
			return String.valueOf(html.contains("id='" + m.group(1) + "'"));
		}
		m = Pattern.compile("querySelector\\('\\.([\\w-]+)'\\) != null").matcher(script);
		if (m.find()) {
			return String.valueOf(html.contains("class='" + m.group(1) + "'"));
		}
		return script.contains("return true;") ? "true" : "null";
	}

	private String inner(String id) {
		return find(html, "id='" + id + "'[^>]*>([^<]*)<");
	}

	/** A select's options as {value, label}. */
	private static List<String[]> options(String html, String select) {
		List<String[]> options = new ArrayList<>();
		Matcher m = Pattern.compile("<option(?: value='([^']*)')?>([^<]*)<").matcher(find(html, "<select id='" + select + "'.*?</select>"));
		while (m.find()) {
			options.add(new String[] { m.group(1) != null ? m.group(1) : m.group(2), m.group(2) });
		}
		return options;
	}

	// --- the stand-in

	/** The stream of the seeded bill, as its merchant sees it on the server. */
	private static String stream() throws Exception {
		http("app/1.2/login", "username=ana@ejemplo.cl&password=ana123&appToken=ana", null);
		return http("app/1.1/billStream?billId=1001", "", "ana");
	}

	/** A GET, or a form POST, to the stand-in; returns the body. */
	private static String http(String address, String form, String appToken) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(address.startsWith("http") ? address : BASE + address).openConnection();
		if (appToken != null) {
			c.setRequestProperty("appToken", appToken);
		}
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		return IOUtils.toString(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex, m.find());
		return m.group(m.groupCount() > 0 ? 1 : 0);
	}
}
