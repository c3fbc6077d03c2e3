/*
 * Stand-in for the app's payment server, which can't be had here. It is written from the
 * client's calls alone (RestClient, AutomatonDownloader) and keeps everything in memory: users
 * with passwords and emails, app tokens, merchants, banks, bills and payments, seeded from
 * stubs/server/seed.json (read relative to the project dir). It serves the automaton document of
 * a payment from the template stubs/server/automaton.xml and plays a plain bank (a login page and
 * a transfer page; a bank marked nextDay in the seed schedules the transfer for the next business
 * day) for that automaton to drive. Mails are not sent: they are printed and kept in outbox.
 * Google and Facebook sign-in trust the token, with no check against those services.
 * Run main() (127.0.0.1:8765), or EvnetoServer.start(port) / stop() / reset() from tests.
 */
package com.evneto.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

public class EvnetoServer implements HttpHandler {

	static final String DIR = "stubs/server/";
	static final Charset UTF8 = StandardCharsets.UTF_8, LATIN1 = StandardCharsets.ISO_8859_1;
	static final int PAGE = 20;
	static final long CODE_LIFE = 120000, DAY = 86400000L;
	static final String SEP = "-=-=-=-=-=-", CONCILIATED = "CONCILIATED";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	static final ObjectMapper JSON = new ObjectMapper();

	/** A business error (200 with success=false) or, with another status, an HTTP error. */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}

		Fail(String message) { this(200, message); }
	}

	static class User {
		long id, current;
		String first, last, password;
		boolean verified;
		List<Email> emails = new ArrayList<>();
		Set<String> push = new HashSet<>();

		String name() { return (first + " " + last).trim(); }

		Email principal() {
			for (Email e : emails)
				if (e.principal) return e;
			return emails.get(0);
		}
	}

	static class Email {
		long user;
		String email;
		boolean active, principal;
		Long merchant;
	}

	static class Merchant {
		long id, owner, verification;
		String name, type = "UNDEFINED", account, holder, mtiLabel = "";
		Long bank;
		boolean hasAccount, terms, useTip, mtiMandatory;
		double tip;
	}

	static class Bill {
		long id, expires, updated;
		Merchant m;
		String type, subject, body = "", picture = "", toName = "", toEmail = "";
		boolean archived;
		List<String> attachments = new ArrayList<>();
		List<Payment> payments = new ArrayList<>();
		List<Map<String, Object>> stream = new ArrayList<>();
	}

	static class Payment {
		long id, amount, updated, codeUntil, doneAt;
		int code = -1;
		Long payer, bank, base, tip;
		Bill bill;
		String name = "", email = "", status = "PENDING", account = "", accountUser = "";
		boolean started;
		Set<Long> archived = new HashSet<>();
		List<String> events = new ArrayList<>();
	}

	static class Req {
		HttpExchange x;
		String path, base;
		byte[] body;
		Map<String, List<String>> params = new HashMap<>();
		Map<String, Object[]> files = new HashMap<>();

		String p(String name) {
			List<String> v = params.get(name);
			return v == null ? null : v.get(0);
		}

		String need(String name) {
			String v = p(name);
			if (v == null || v.trim().isEmpty()) throw new Fail("Falta el dato " + name);
			return v;
		}

		boolean post() { return "POST".equals(x.getRequestMethod()); }
	}

	private HttpServer http;
	/** Mails "sent" so far: {to, subject, body}. */
	public final List<String[]> outbox = Collections.synchronizedList(new ArrayList<>());
	/** Bodies of the XML dumps uploaded by the app. */
	public final List<String> dumps = Collections.synchronizedList(new ArrayList<>());
	private Map<String, Object> seed;
	private Map<Long, User> users;
	private Map<Long, Merchant> merchants;
	private Map<Long, Bill> bills;
	private Map<Long, Payment> payments;
	private Map<Long, Map<String, Object>> banks;
	private List<Map<String, Object>> customers;
	private Map<String, Long> tokens, social;
	private Map<String, Email> verifications;
	private Map<String, byte[]> files;
	private Set<String> anonymousPush;
	private long seq, clock;

	public static EvnetoServer start(int port) throws IOException {
		EvnetoServer s = new EvnetoServer();
		s.reset();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.http.createContext("/", s);
		s.http.start();
		System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
		return s;
	}

	public void stop() { http.stop(0); }

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		Thread.currentThread().join();
	}

	/** Drops all state and loads the seed again. */
	@SuppressWarnings("unchecked")
	public synchronized void reset() throws IOException {
		users = new LinkedHashMap<>();
		merchants = new LinkedHashMap<>();
		bills = new LinkedHashMap<>();
		payments = new LinkedHashMap<>();
		banks = new LinkedHashMap<>();
		customers = new ArrayList<>();
		tokens = new HashMap<>();
		social = new HashMap<>();
		verifications = new HashMap<>();
		files = new HashMap<>();
		anonymousPush = new HashSet<>();
		outbox.clear();
		dumps.clear();
		seq = 1000;
		seed = JSON.readValue(new File(DIR + "seed.json"), Map.class);
		for (Map<String, Object> b : list(seed, "banks")) banks.put(lng(b.get("id")), b);
		for (Map<String, Object> c : list(seed, "bankCustomers")) customers.add(new HashMap<>(c));
		for (Map<String, Object> s : list(seed, "users")) {
			User u = newUser(lng(s.get("id")), str(s, "firstName"), str(s, "lastName"), str(s, "email"),
					str(s, "password"));
			u.verified = u.principal().active = true;
			for (Map<String, Object> sm : list(s, "merchants")) {
				Merchant m = newMerchant(lng(sm.get("id")), u, str(sm, "name"));
				m.type = Objects.toString(sm.get("type"), m.type);
				m.bank = sm.get("bank") == null ? null : lng(sm.get("bank"));
				m.account = str(sm, "account");
				m.holder = str(sm, "holder");
				m.terms = m.hasAccount = Boolean.TRUE.equals(sm.get("terms"));
				m.useTip = Boolean.TRUE.equals(sm.get("useTip"));
				m.tip = sm.get("defaultTip") == null ? 0 : ((Number) sm.get("defaultTip")).doubleValue();
				m.mtiMandatory = Boolean.TRUE.equals(sm.get("mtiMandatory"));
				m.mtiLabel = Objects.toString(sm.get("mtiLabel"), "");
			}
		}
		((Map<String, Object>) seed.getOrDefault("social", Map.of())).forEach((k, v) -> social.put(k, lng(v)));
		for (Map<String, Object> sb : list(seed, "bills")) {
			Bill b = newBill(merchants.get(lng(sb.get("merchant"))), "EMAIL", str(sb, "subject"), str(sb, "body"),
					System.currentTimeMillis() + lng(sb.get("days")) * DAY);
			for (List<Object> to : (List<List<Object>>) sb.get("to"))
				newPayment(b, lng(to.get(2)), to.get(0).toString(), to.get(1).toString());
			stream(b, "Cobro creado", "Se enviaron " + b.payments.size() + " cobros por un total de " + money(total(b)) + ".");
		}
	}

	@Override
	public synchronized void handle(HttpExchange x) throws IOException {
		try {
			Req r = read(x);
			System.out.println(x.getRequestMethod() + " /" + r.path);
			route(r);
		} catch (Fail f) {
			json(x, f.status, map("success", false, "error", f.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			json(x, 500, map("success", false, "error", "Error interno del servidor"));
		} finally {
			x.close();
		}
	}

	// --- request reading

	private Req read(HttpExchange x) throws IOException {
		Req r = new Req();
		r.x = x;
		r.path = x.getRequestURI().getPath().substring(1);
		String host = x.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + "/";
		form(r, x.getRequestURI().getRawQuery());
		r.body = x.getRequestBody().readAllBytes();
		String type = Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "");
		if (type.startsWith("multipart/"))
			multipart(r, type);
		else if (type.contains("x-www-form-urlencoded"))
			form(r, new String(r.body, LATIN1));
		return r;
	}

	private static void form(Req r, String s) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF8);
			r.params.computeIfAbsent(k, n -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF8));
		}
	}

	/** Text parts are read in their own charset, ISO-8859-1 when they give none (as the client sends). */
	private static void multipart(Req r, String type) {
		byte[] delim = ("--" + find(type, "boundary=\"?([^\";]+)")).getBytes(LATIN1), b = r.body;
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
			start += 2;
			int next = indexOf(b, delim, start), head = indexOf(b, "\r\n\r\n".getBytes(LATIN1), start);
			if (next < 0 || head < 0) break;
			String headers = new String(b, start, head - start, LATIN1);
			byte[] content = Arrays.copyOfRange(b, head + 4, next - 2);
			String name = find(headers, ";\\s*name=\"([^\"]*)\""), file = find(headers, "filename=\"([^\"]*)\"");
			String charset = find(headers, "charset=([\\w-]+)");
			if (file != null)
				r.files.put(name, new Object[] { file, content });
			else
				r.params.computeIfAbsent(name, n -> new ArrayList<>())
						.add(new String(content, charset != null ? Charset.forName(charset) : LATIN1));
			pos = next;
		}
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer: for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static String find(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	// --- routing

	private void route(Req r) throws IOException {
		String p = r.path;
		if (p.startsWith("app/1.1/paymentData/")) {
			paymentData(r, p.substring("app/1.1/paymentData/".length()));
			return;
		}
		if (p.startsWith("bank/")) {
			bank(r);
			return;
		}
		if (p.endsWith("dump/ok") || p.endsWith("dump/error")) {
			dumps.add(new String(r.body, UTF8));
			json(r.x, 200, ok());
			return;
		}
		if (pages(r)) return;
		Map<String, Object> out = switch (p) {
		case "app/1.2/login" -> login(r);
		case "app/1.2/facebookConnect" -> social(r, "facebook", r.need("inputToken"), true);
		case "app/1.2/googleConnect1" -> social(r, "google", r.need("token"), false);
		case "app/1.2/googleConnect2" -> social(r, "google", r.need("token"), true);
		case "app/1.2/ping" -> session(r, auth(r));
		case "app/1.1/createUser" -> createUser(r);
		case "app/1.1/forgotPassword" -> forgotPassword(r);
		case "app/1.2/removeToken" -> removeToken(r);
		case "app/1.2/updateNotificationToken" -> notificationToken(r);
		case "app/1.2/payments" -> paymentList(r);
		case "app/1.2/bills" -> billList(r);
		case "app/1.2/payment" -> payment(r, pay(r.p("paymentId")));
		case "app/1.2/paymentByCode" -> paymentByCode(r);
		case "app/1.2/paymentBankList" -> ok("banks", banksFor(pay(r.p("paymentId"))));
		case "app/1.2/updatePosPayment" -> updatePosPayment(r);
		case "app/1.2/paymentArchive" -> archivePayment(r, true);
		case "app/1.2/paymentUnarchive" -> archivePayment(r, false);
		case "app/1.2/billFromPayer" -> billFromPayer(r);
		case "app/1.1/emailBill" -> emailBill(r);
		case "app/1.2/posBill" -> posBill(r);
		case "app/1.1/paymentCode" -> paymentCode(r);
		case "app/1.1/posPaymentStatus" -> posPaymentStatus(r);
		case "app/1.2/bill" -> bill(r);
		case "app/1.2/posPaymentByBill" -> posPaymentByBill(r);
		case "app/1.1/billDestinataries" -> billDestinataries(r);
		case "app/1.1/billStream" -> billStream(r);
		case "app/1.2/notifyPre" -> notifyPre(r);
		case "app/1.2/notifyOk" -> conciliate(r, CONCILIATED, "Pago recibido");
		case "app/1.2/notifyDelayed" -> conciliate(r, "CONCILIATING", "Pago programado");
		case "app/1.2/notifyCancel" -> notifyCancel(r);
		case "app/1.2/paymentEvent" -> paymentEvent(r);
		case "bankAccount/updateBankAccount" -> updateBankAccount(r);
		case "app/1.2/billArchive" -> archiveBill(r, true);
		case "app/1.2/billUnarchive" -> archiveBill(r, false);
		case "app/1.2/merchantCollectStatus" -> collectStatus(r);
		case "app/1.2/setMerchantType" -> setMerchantType(r);
		case "app/1.2/bankList" -> bankList(r);
		case "app/1.1/createFirstBankAccount" -> createFirstBankAccount(r);
		case "app/1.1/paymentStatus" -> verificationStatus(r);
		case "app/1.1/acceptTerms" -> acceptTerms(r);
		case "app/1.2/userEmails" -> userEmails(r);
		case "app/1.2/userAddEmail" -> addEmail(r);
		case "app/1.2/userResendEmailVerification" -> resendVerification(r);
		case "app/1.2/userSetPrincipalEmail" -> setPrincipal(r);
		case "app/1.2/userDeleteEmail" -> deleteEmail(r);
		case "app/1.2/associateAccount" -> associate(r);
		case "app/1.2/unassociateEmail" -> unassociate(r);
		default -> throw new Fail(404, "No existe /" + p);
		};
		json(r.x, 200, out);
	}

	// --- session and users

	private User auth(Req r) {
		Long id = tokens.get(Objects.toString(r.x.getRequestHeaders().getFirst("appToken"), ""));
		if (id == null) throw new Fail(401, "Tu sesión expiró, ingresa nuevamente");
		return users.get(id);
	}

	private Map<String, Object> login(Req r) {
		User u = principalOwner(r.need("username"));
		if (u == null || !u.password.equals(r.p("password"))) throw new Fail("Correo o contraseña incorrectos");
		if (!u.verified) throw new Fail("Tu cuenta aún no está verificada. Revisa tu correo.");
		return bind(r, u);
	}

	private Map<String, Object> bind(Req r, User u) {
		tokens.put(r.need("appToken"), u.id);
		return session(r, u);
	}

	private Map<String, Object> session(Req r, User u) {
		return ok("user", user(r, u), "merchants",
				merchants.values().stream().filter(m -> m.owner == u.id).map(m -> merchant(r, m)).collect(Collectors.toList()));
	}

	/** Links the token (or the email inside it when it is a JWT) to a user, trusting it. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> social(Req r, String network, String token, boolean create) {
		String key = token, email = null, name = null;
		String[] jwt = token.split("\\.");
		if (jwt.length == 3) {
			try {
				Map<String, Object> claims = JSON.readValue(Base64.getUrlDecoder().decode(jwt[1]), Map.class);
				email = (String) claims.get("email");
				name = (String) claims.get("name");
				key = email != null ? email : key;
			} catch (Exception e) {
				// not a readable JWT: the token itself is the identity
			}
		}
		Long id = social.get(network + ":" + key);
		Email known = email == null ? null : emailRecord(email);
		if (id == null && known != null && known.active) id = known.user;
		if (id == null && create && email != null && known == null) {
			User u = newUser(++seq, name != null ? name : email.substring(0, email.indexOf('@')), "", email,
					UUID.randomUUID().toString());
			u.verified = u.principal().active = true;
			newMerchant(++seq, u, u.name());
			id = u.id;
		}
		if (id == null)
			throw new Fail("google".equals(network) && !create ? "not-exists"
					: "No hay una cuenta asociada a esta sesión de " + (network.equals("google") ? "Google" : "Facebook"));
		social.put(network + ":" + key, id);
		return bind(r, users.get(id));
	}

	private Map<String, Object> createUser(Req r) {
		String email = validEmail(r.need("username"));
		if (emailRecord(email) != null) throw new Fail("Ya existe una cuenta con ese correo");
		User u = newUser(++seq, r.need("firstName").trim(), Objects.toString(r.p("lastName"), "").trim(), email,
				r.need("password"));
		newMerchant(++seq, u, u.name());
		sendVerification(r, u.principal());
		return ok();
	}

	private Map<String, Object> forgotPassword(Req r) {
		User u = principalOwner(r.need("username"));
		if (u == null) throw new Fail("No existe una cuenta con ese correo");
		u.password = UUID.randomUUID().toString().substring(0, 8);
		mail(u.principal().email, "Tu nueva contraseña", "Tu contraseña temporal es " + u.password);
		return ok();
	}

	private Map<String, Object> removeToken(Req r) {
		auth(r);
		tokens.remove(r.need("appToken"));
		return ok();
	}

	private Map<String, Object> notificationToken(Req r) {
		if (r.x.getRequestHeaders().getFirst("appToken") != null)
			auth(r).push.add(r.need("token"));
		else
			anonymousPush.add(r.need("token"));
		return ok();
	}

	private User newUser(long id, String first, String last, String email, String password) {
		User u = new User();
		u.id = id;
		u.first = first;
		u.last = last;
		u.password = password;
		Email e = new Email();
		e.user = id;
		e.email = email;
		e.principal = true;
		u.emails.add(e);
		users.put(id, u);
		return u;
	}

	private Merchant newMerchant(long id, User u, String name) {
		Merchant m = new Merchant();
		m.id = id;
		m.owner = u.id;
		m.name = name;
		merchants.put(id, m);
		if (u.current == 0) u.current = id;
		return m;
	}

	private User principalOwner(String email) {
		for (User u : users.values())
			if (u.principal().email.equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	private Email emailRecord(String email) {
		for (User u : users.values())
			for (Email e : u.emails)
				if (e.email.equalsIgnoreCase(email.trim())) return e;
		return null;
	}

	private static String validEmail(String email) {
		if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("El correo " + email + " no es válido");
		return email.trim();
	}

	private void sendVerification(Req r, Email e) {
		String token = UUID.randomUUID().toString();
		verifications.put(token, e);
		mail(e.email, "Verifica tu correo", "Para verificar tu correo abre " + r.base + "verify/" + token);
	}

	/** Activates an email and hands it the bills sent to it before it had an account. */
	private void activate(Email e) {
		e.active = true;
		if (e.principal) users.get(e.user).verified = true;
		for (Bill b : bills.values())
			if (b.m == null && b.toEmail.equalsIgnoreCase(e.email)) {
				b.m = receiver(e.email);
				b.updated = tick();
				stream(b, "Destinatario registrado", h(e.email) + " ya puede recibir este pago.");
			}
	}

	private void mail(String to, String subject, String body) {
		outbox.add(new String[] { to, subject, body });
		System.out.println("[correo para " + to + "] " + subject + ": " + body);
	}

	// --- emails of the user

	private Email mine(User u, Req r) {
		String email = r.need("email");
		for (Email e : u.emails)
			if (e.email.equalsIgnoreCase(email.trim())) return e;
		throw new Fail("El correo " + email + " no está en tu cuenta");
	}

	private Map<String, Object> userEmails(Req r) {
		User u = auth(r);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Email e : u.emails) {
			Merchant m = e.merchant == null ? null : merchants.get(e.merchant);
			Map<String, Object> account = m == null ? null : map("id", m.id, "number", nz(m.account), "firstIdentifier",
					nz(m.holder), "secondIdentifier", m.name, "bank", m.bank == null ? null : banks.get(m.bank));
			out.add(e.principal ? 0 : out.size(),
					map("email", e.email, "active", e.active, "principal", e.principal, "bankAccount", account));
		}
		return ok("emails", out);
	}

	private Map<String, Object> addEmail(Req r) {
		User u = auth(r);
		String email = validEmail(r.need("email"));
		if (emailRecord(email) != null) throw new Fail("El correo " + email + " ya está registrado");
		Email e = new Email();
		e.user = u.id;
		e.email = email;
		u.emails.add(e);
		sendVerification(r, e);
		return ok();
	}

	private Map<String, Object> resendVerification(Req r) {
		Email e = mine(auth(r), r);
		if (e.active) throw new Fail("Ese correo ya está verificado");
		sendVerification(r, e);
		return ok();
	}

	private Map<String, Object> setPrincipal(Req r) {
		User u = auth(r);
		Email e = mine(u, r);
		if (!e.active) throw new Fail("Verifica el correo antes de dejarlo como principal");
		for (Email other : u.emails) other.principal = other == e;
		return ok();
	}

	private Map<String, Object> deleteEmail(Req r) {
		User u = auth(r);
		Email e = mine(u, r);
		if (e.principal) throw new Fail("No puedes eliminar tu correo principal");
		u.emails.remove(e);
		return ok();
	}

	private Map<String, Object> associate(Req r) {
		User u = auth(r);
		Email e = mine(u, r);
		Merchant m = ownMerchant(r, u);
		if (!e.active) throw new Fail("Verifica el correo antes de asociarle una cuenta");
		if (!m.hasAccount || !m.terms) throw new Fail("El comercio no tiene una cuenta bancaria verificada");
		e.merchant = m.id;
		return ok();
	}

	private Map<String, Object> unassociate(Req r) {
		mine(auth(r), r).merchant = null;
		return ok();
	}

	// --- lists (sync)

	private Map<String, Object> paymentList(Req r) {
		User u = auth(r);
		return page(r, payments.values(), p -> sees(u, p), p -> p.updated, p -> paymentAbstract(p, u), "user", user(r, u),
				"payments");
	}

	private Map<String, Object> billList(Req r) {
		User u = auth(r);
		Merchant m = merchants.get(num(r.p("merchant.id")));
		if (m == null || m.owner != u.id) throw new Fail(403, "Comercio no encontrado");
		return page(r, bills.values(), b -> b.m == m, b -> b.updated, this::billAbstract, "merchant", merchant(r, m), "bills");
	}

	/** One page of the items changed after lastInfoDate, oldest change first. */
	private <T> Map<String, Object> page(Req r, Collection<T> all, Predicate<T> mine, ToLongFunction<T> time,
			Function<T, Map<String, Object>> render, String ownerKey, Object owner, String listKey) {
		long since = Math.max(0, num(r.p("lastInfoDate")));
		List<T> changed = all.stream().filter(mine).filter(t -> time.applyAsLong(t) > since)
				.sorted(Comparator.comparingLong(time)).collect(Collectors.toList());
		List<T> page = changed.subList(0, Math.min(PAGE, changed.size()));
		return map(ownerKey, owner, listKey, page.stream().map(render).collect(Collectors.toList()), "lastInfoDate",
				page.isEmpty() ? since : time.applyAsLong(page.get(page.size() - 1)), "hasMore", changed.size() > PAGE);
	}

	private boolean sees(User u, Payment p) {
		if (Objects.equals(p.payer, u.id)) return true;
		for (Email e : u.emails)
			if (e.active && e.email.equalsIgnoreCase(p.email)) return true;
		return false;
	}

	private Map<String, Object> archivePayment(Req r, boolean archived) {
		User u = auth(r);
		Payment p = pay(r.p("paymentId"));
		if (!sees(u, p)) throw new Fail("Pago no encontrado");
		if (archived)
			p.archived.add(u.id);
		else
			p.archived.remove(u.id);
		p.updated = tick();
		return ok();
	}

	private Map<String, Object> archiveBill(Req r, boolean archived) {
		Bill b = ownBill(r, ownMerchant(r, auth(r)));
		b.archived = archived;
		b.updated = tick();
		return ok();
	}

	// --- bills and payments

	private Merchant ownMerchant(Req r, User u) {
		Merchant m = merchants.get(num(r.p("merchant.id")));
		if (m == null || m.owner != u.id) throw new Fail("Comercio no encontrado");
		return m;
	}

	private Bill ownBill(Req r, Merchant m) {
		Bill b = bills.get(num(r.p("billId")));
		if (b == null || b.m != m) throw new Fail("Cobro no encontrado");
		return b;
	}

	private Payment pay(String id) {
		Payment p = payments.get(num(id));
		if (p == null) throw new Fail("Pago no encontrado");
		return p;
	}

	private Payment merchantPayment(Req r) {
		Merchant m = ownMerchant(r, auth(r));
		Payment p = pay(r.p("paymentId"));
		if (p.bill.m != m) throw new Fail("Pago no encontrado");
		return p;
	}

	private Bill newBill(Merchant m, String type, String subject, String body, long expires) {
		Bill b = new Bill();
		b.id = ++seq;
		b.m = m;
		b.type = type;
		b.subject = subject;
		b.body = Objects.toString(body, "");
		b.expires = expires;
		b.updated = tick();
		bills.put(b.id, b);
		return b;
	}

	private Payment newPayment(Bill b, long amount, String name, String email) {
		Payment p = new Payment();
		p.id = ++seq;
		p.bill = b;
		p.amount = amount;
		p.name = name;
		p.email = email;
		b.payments.add(p);
		payments.put(p.id, p);
		touch(p);
		return p;
	}

	private void uploads(Req r, Bill b) {
		Object[] picture = r.files.get("picture"), attachment = r.files.get("attachment");
		if (picture != null) b.picture = store(picture);
		if (attachment != null) b.attachments.add(store(attachment));
	}

	private String store(Object[] upload) {
		String path = "files/" + (++seq) + "/" + upload[0].toString().replaceAll("[^\\w.-]", "_");
		files.put(path, (byte[]) upload[1]);
		return path;
	}

	private Map<String, Object> emailBill(Req r) {
		Merchant m = ownMerchant(r, auth(r));
		List<String> to = r.params.getOrDefault("userVal", List.of());
		if (to.isEmpty()) throw new Fail("Agrega al menos un destinatario");
		List<String[]> rows = new ArrayList<>();
		for (String v : to) {
			String[] row = v.split(SEP, -1);
			if (row.length != 3 || row[0].trim().isEmpty()) throw new Fail("Destinatario incompleto: " + v);
			validEmail(row[1]);
			amount(row[2]);
			rows.add(row);
		}
		Bill b = newBill(m, "EMAIL", r.need("subject"), r.p("body"), expires(r.need("expiresDate")));
		uploads(r, b);
		for (String[] row : rows) {
			Payment p = newPayment(b, amount(row[2]), row[0].trim(), row[1].trim());
			mail(p.email, m.name + " te envió un cobro", b.subject + " por " + money(p.amount) + ". Para pagar abre " + r.base
					+ "pos/" + p.id);
		}
		stream(b, "Cobro creado", "Se enviaron " + rows.size() + " cobros por un total de " + money(total(b)) + ".");
		return ok("billId", b.id);
	}

	private Map<String, Object> billFromPayer(Req r) {
		User u = auth(r);
		String email = validEmail(r.need("email")), name = r.need("name").trim();
		Merchant to = receiver(email);
		Bill b = newBill(to, "FROM_PAYER", r.need("subject"), r.p("body"), expires(r.need("expiresDate")));
		b.toName = name;
		b.toEmail = email;
		uploads(r, b);
		Payment p = newPayment(b, amount(r.need("amount")), u.name(), u.principal().email);
		p.payer = u.id;
		stream(b, "Envío de dinero", h(u.name()) + " envía " + money(p.amount) + " a " + h(name) + ".");
		mail(email, u.name() + " te envía dinero", b.subject + " por " + money(p.amount)
				+ (to == null ? ". Crea tu cuenta con este correo para recibirlo." : "."));
		return ok("merchantStatus", to == null ? "pending" : "active", "payment", payment(r, p));
	}

	/** The merchant that receives money sent to an email: the linked one, else its owner's current one. */
	private Merchant receiver(String email) {
		Email e = emailRecord(email);
		if (e == null || !e.active) return null;
		return merchants.get(e.merchant != null ? e.merchant : users.get(e.user).current);
	}

	private Map<String, Object> posBill(Req r) {
		Merchant m = ownMerchant(r, auth(r));
		long amount = amount(r.need("amount"));
		String mti = r.p("merchantTransactionId");
		if (m.mtiMandatory && (mti == null || mti.trim().isEmpty()))
			throw new Fail("Debes ingresar " + (m.mtiLabel.isEmpty() ? "el número de transacción" : m.mtiLabel));
		Bill b = newBill(m, "POS", "Venta" + (mti == null ? "" : " " + mti.trim()), "", System.currentTimeMillis() + DAY);
		Payment p = newPayment(b, amount, "", "");
		if (r.p("tip") != null) {
			p.base = num(r.p("base"));
			p.tip = num(r.p("tip"));
		}
		stream(b, "Venta creada", "Venta presencial por " + money(amount) + ".");
		return ok("paymentId", String.valueOf(p.id), "payment", payment(r, p));
	}

	private Map<String, Object> paymentCode(Req r) {
		Payment p = merchantPayment(r);
		if (p.status.equals(CONCILIATED)) throw new Fail("Este pago ya fue realizado");
		long now = System.currentTimeMillis();
		Random random = new Random();
		int code;
		do
			code = random.nextInt(10000);
		while (live(code, now) != null);
		p.code = code;
		p.codeUntil = now + CODE_LIFE;
		return ok("code", code);
	}

	private Payment live(int code, long now) {
		for (Payment p : payments.values())
			if (p.code == code && p.codeUntil > now) return p;
		return null;
	}

	private Map<String, Object> paymentByCode(Req r) {
		Payment p;
		try {
			p = live(Integer.parseInt(r.need("code").trim()), System.currentTimeMillis());
		} catch (NumberFormatException e) {
			throw new Fail("El código debe tener solo números");
		}
		if (p == null) throw new Fail("El código no existe o ya expiró");
		return ok("payment", payment(r, p));
	}

	private Map<String, Object> posPaymentStatus(Req r) {
		Payment p = merchantPayment(r);
		return ok("started", p.started, "status", p.status);
	}

	private Map<String, Object> posPaymentByBill(Req r) {
		Bill b = ownBill(r, ownMerchant(r, auth(r)));
		if (!b.type.equals("POS")) throw new Fail("El cobro no es una venta presencial");
		Payment p = b.payments.get(0);
		return ok("id", String.valueOf(p.id), "payment", payment(r, p));
	}

	private Map<String, Object> bill(Req r) {
		Bill b = ownBill(r, ownMerchant(r, auth(r)));
		long payed = payed(b);
		return ok("subject", b.subject, "body", b.body, "picture", url(r, b.picture), "merchant", merchant(r, b.m),
				"totalAmount", (double) total(b), "type", b.type, "isCompleted", payed == total(b), "expiresDate", b.expires,
				"receivedAmount", (double) payed, "fee",
				(double) Math.round(payed * ((Number) seed.get("feePercent")).doubleValue() / 100), "billingSchemeName",
				seed.get("billingScheme"), "attachments", b.attachments.stream().map(a -> url(r, a)).collect(Collectors.toList()),
				"variableAmount", false, "conciliatedPayments", ready(b));
	}

	private Bill userBill(Req r) {
		User u = auth(r);
		Bill b = bills.get(num(r.p("billId")));
		if (b == null || b.m == null || b.m.owner != u.id) throw new Fail("Cobro no encontrado");
		return b;
	}

	private Map<String, Object> billDestinataries(Req r) {
		Bill b = userBill(r);
		return ok("destinataries", slice(r, b.payments).stream().map(p -> map("status", p.status, "name", p.name, "email",
				p.email, "amount", (double) p.amount, "notificationUrl", receipt(r, p))).collect(Collectors.toList()));
	}

	private Map<String, Object> billStream(Req r) {
		List<Map<String, Object>> newest = new ArrayList<>(userBill(r).stream);
		Collections.reverse(newest);
		return ok("stream", slice(r, newest));
	}

	private static <T> List<T> slice(Req r, List<T> all) {
		int from = (int) Math.min(Math.max(0, num(r.p("offset"))), all.size());
		long max = r.p("max") == null ? all.size() : Math.max(0, num(r.p("max")));
		return all.subList(from, (int) Math.min(all.size(), from + max));
	}

	// --- paying

	private Map<String, Object> updatePosPayment(Req r) {
		Payment p = pay(r.p("paymentId"));
		Map<String, Object> bank = bank(r.need("bank.id"));
		if (p.status.equals(CONCILIATED)) throw new Fail("Este pago ya fue realizado");
		if (lng(bank.get("minAmount")) > p.amount)
			throw new Fail(bank.get("name") + " no acepta transferencias menores a " + money(lng(bank.get("minAmount"))));
		p.bank = lng(bank.get("id"));
		String email = r.p("email");
		if (p.email.isEmpty() && email != null && !email.trim().isEmpty()) p.email = validEmail(email);
		p.started = true;
		touch(p);
		stream(p.bill, "Pago iniciado", h(p.email.isEmpty() ? "Un cliente" : p.email) + " eligió pagar con " + h(bank.get("name")) + ".");
		return ok();
	}

	private Map<String, Object> bank(String id) {
		Map<String, Object> b = banks.get(num(id));
		if (b == null) throw new Fail("Banco no encontrado");
		return b;
	}

	private Map<String, Object> bankList(Req r) {
		ownMerchant(r, auth(r));
		return ok("banks", new ArrayList<>(banks.values()));
	}

	private List<Map<String, Object>> banksFor(Payment p) {
		return banks.values().stream().filter(b -> lng(b.get("minAmount")) <= p.amount).collect(Collectors.toList());
	}

	private Map<String, Object> notifyPre(Req r) {
		Payment p = pay(r.p("paymentId"));
		if (p.status.equals(CONCILIATED)) throw new Fail("Este pago ya fue realizado");
		p.status = "PRE_CONCILIATION";
		p.started = true;
		p.accountUser = r.need("username");
		p.account = r.need("accountNumber");
		Merchant m = p.bill.m;
		if (p.bill.type.equals("BANK_ACCOUNT_VERIFICATION") && m != null) {
			m.account = p.account;
			m.holder = p.accountUser;
			m.bank = p.bank;
		}
		touch(p);
		stream(p.bill, "Transferencia en curso", "Desde la cuenta N° " + h(p.account) + ".");
		return ok();
	}

	private Map<String, Object> conciliate(Req r, String status, String title) {
		Payment p = pay(r.p("paymentId"));
		if (!p.status.equals(CONCILIATED)) {
			p.status = status;
			p.started = true;
			p.code = -1;
			p.doneAt = System.currentTimeMillis();
			touch(p);
			String who = p.name.isEmpty() ? p.email.isEmpty() ? "Un cliente" : p.email : p.name;
			stream(p.bill, title, h(who) + (status.equals(CONCILIATED) ? " pagó " : " programó un pago de ") + money(p.amount) + ".");
			if (status.equals(CONCILIATED) && !p.email.isEmpty())
				mail(p.email, "Comprobante de pago", "Pagaste " + money(p.amount) + " a " + to(p.bill) + ". Comprobante: " + receipt(r, p));
		}
		return ok();
	}

	private Map<String, Object> notifyCancel(Req r) {
		Payment p = pay(r.p("paymentId"));
		if (p.status.equals("PRE_CONCILIATION")) {
			p.status = "PENDING";
			touch(p);
			stream(p.bill, "Pago cancelado", "La transferencia no se completó.");
		}
		return ok();
	}

	private Map<String, Object> paymentEvent(Req r) {
		pay(r.p("id")).events.add(r.p("automaton") + ": " + r.p("state"));
		return ok();
	}

	/** Bank account data collected for a payment (userId carries the payment id) goes to its merchant. */
	private Map<String, Object> updateBankAccount(Req r) {
		Payment p = payments.get(num(r.p("userId")));
		if (p == null || p.bill.m == null) throw new Fail(404, "Pago no encontrado");
		Merchant m = p.bill.m;
		m.account = Objects.toString(r.p("accountNumber"), m.account);
		m.holder = Objects.toString(r.p("username"), m.holder);
		m.bank = p.bank != null ? p.bank : m.bank;
		return ok();
	}

	private void paymentData(Req r, String id) throws IOException {
		Payment p = payments.get(num(id));
		if (p == null || p.bank == null || p.status.equals(CONCILIATED)) {
			page(r.x, p == null ? 404 : 409, "Pago", p == null ? "Pago no encontrado"
					: p.bank == null ? "Aún no se elige el banco de este pago" : "Este pago ya fue realizado");
			return;
		}
		Map<String, Object> bank = banks.get(p.bank);
		String xml = Files.readString(Path.of(DIR + "automaton.xml"), UTF8);
		Map<String, String> values = Map.of("base", r.base, "paymentId", String.valueOf(p.id), "bankId", String.valueOf(p.bank),
				"bankName", bank.get("name").toString(), "destination", to(p.bill), "amount", String.valueOf(p.amount), "money",
				money(p.amount));
		for (Map.Entry<String, String> e : values.entrySet()) xml = xml.replace("${" + e.getKey() + "}", h(e.getValue()));
		p.events.add("automata descargado, cid " + r.p("cid"));
		send(r.x, 200, "text/xml;charset=UTF-8", xml.getBytes(UTF8));
	}

	// --- merchant completion

	private Map<String, Object> collectStatus(Req r) {
		Merchant m = ownMerchant(r, auth(r));
		Payment v = payments.get(m.verification);
		return ok("merchantType", m.type, "verificationPaymentId", m.verification, "verificationPaymentStatus",
				v == null ? "PENDING" : v.status);
	}

	private Map<String, Object> setMerchantType(Req r) {
		Merchant m = ownMerchant(r, auth(r));
		String type = r.need("type");
		if (!type.equals("COMMERCIAL") && !type.equals("NON_COMMERCIAL")) throw new Fail("Tipo de comercio no válido");
		m.type = type;
		return ok();
	}

	private Map<String, Object> createFirstBankAccount(Req r) {
		User u = auth(r);
		Merchant m = ownMerchant(r, u);
		Map<String, Object> bank = bank(r.need("bank.id"));
		Payment v = payments.get(m.verification);
		if (v != null && v.status.equals(CONCILIATED)) throw new Fail("Tu cuenta bancaria ya fue verificada");
		Bill b = newBill(m, "BANK_ACCOUNT_VERIFICATION", "Verificación de cuenta bancaria",
				"Transferencia desde tu cuenta para verificarla.", System.currentTimeMillis() + 7 * DAY);
		Payment p = newPayment(b, lng(bank.get("minAmount")), u.name(), u.principal().email);
		p.payer = u.id;
		p.bank = lng(bank.get("id"));
		m.verification = p.id;
		stream(b, "Verificación iniciada", "Transferencia de " + money(p.amount) + " desde " + h(bank.get("name")) + ".");
		return ok("paymentId", p.id);
	}

	private Map<String, Object> verificationStatus(Req r) {
		User u = auth(r);
		Merchant m = ownMerchant(r, u);
		Payment v = payments.get(m.verification);
		boolean done = v != null && v.status.equals(CONCILIATED);
		return ok("status", v == null ? "PENDING" : v.status, "date", done ? date(v.doneAt) : "", "place",
				done ? seed.get("contractPlace") : "", "name", u.name(), "identifier", nz(m.holder), "email",
				u.principal().email, "billingSchemeName", seed.get("billingScheme"));
	}

	private Map<String, Object> acceptTerms(Req r) {
		Merchant m = ownMerchant(r, auth(r));
		Payment v = payments.get(m.verification);
		if (v == null || !v.status.equals(CONCILIATED)) throw new Fail("Tu cuenta bancaria aún no está verificada");
		m.terms = true;
		m.hasAccount = true;
		return ok();
	}

	// --- JSON shapes

	private Map<String, Object> user(Req r, User u) {
		return map("id", u.id, "name", u.name(), "username", u.principal().email, "currentMerchant", u.current, "picture",
				picture(r, "u" + u.id));
	}

	private Map<String, Object> merchant(Req r, Merchant m) {
		return map("id", m.id, "name", m.name, "picture", picture(r, "m" + m.id), "bankAccountNumber", nz(m.account),
				"bankName", m.bank == null ? "" : banks.get(m.bank).get("name"), "hasBankAccount", m.hasAccount,
				"hasAcceptedTerms", m.terms, "hasStarted", false, "useTip", m.useTip, "defaultTip", m.tip,
				"merchantTransactionIdMandatory", m.mtiMandatory, "merchantTransactionIdLabel", m.mtiLabel);
	}

	private static Map<String, Object> picture(Req r, String key) {
		return map("small", r.base + "img/" + key + "-s.png", "medium", r.base + "img/" + key + "-m.png", "big",
				r.base + "img/" + key + "-b.png");
	}

	private Map<String, Object> payment(Req r, Payment p) {
		Bill b = p.bill;
		Map<String, Object> details = new LinkedHashMap<>();
		if (p.base != null) {
			details.put("Consumo", p.base);
			details.put("Propina", p.tip);
		}
		return ok("paymentId", String.valueOf(p.id), "merchant",
				b.m != null ? merchant(r, b.m) : map("id", 0L, "name", b.toName, "picture", picture(r, "p" + p.id)), "subject",
				b.subject, "body", b.body, "amount", p.amount, "status", p.status, "statusDetail", "NORMAL", "picture",
				url(r, b.picture), "notificationUrl", receipt(r, p), "expiresDate", b.expires, "attachments",
				b.attachments.stream().map(a -> url(r, a)).collect(Collectors.toList()), "returnUrl", "", "cancelUrl", "",
				"detailItems", details, "banks", banksFor(p));
	}

	private Map<String, Object> paymentAbstract(Payment p, User u) {
		return map("externalId", String.valueOf(p.id), "subject", p.bill.subject, "to", to(p.bill), "amount",
				(double) p.amount, "payed", p.status.equals(CONCILIATED) ? (double) p.amount : 0.0, "currency", "CLP",
				"status", p.status, "billType", p.bill.type, "updated", p.updated, "lastUpdated", p.updated, "archived",
				p.archived.contains(u.id), "expiresDate", p.bill.expires);
	}

	private Map<String, Object> billAbstract(Bill b) {
		String participants = b.payments.stream().map(p -> p.name.isEmpty() ? p.email : p.name).filter(s -> !s.isEmpty())
				.collect(Collectors.joining(", "));
		return map("externalId", String.valueOf(b.id), "subject", b.subject, "warning", "", "participants", participants,
				"amount", (double) total(b), "payed", (double) payed(b), "rejected", 0.0, "paymentsRejected", 0L,
				"paymentCount", (long) b.payments.size(), "paymentsReady", ready(b), "currency", "CLP", "type", b.type,
				"updated", b.updated, "lastUpdated", b.updated, "expiresDate", b.expires, "archived", b.archived);
	}

	private static String to(Bill b) {
		if (b.type.equals("BANK_ACCOUNT_VERIFICATION")) return "Verificación de cuenta de " + b.m.name;
		return b.m != null ? b.m.name : b.toName;
	}

	private static String receipt(Req r, Payment p) {
		return p.status.equals(CONCILIATED) ? r.base + "receipt/" + p.id : "";
	}

	private static long total(Bill b) { return b.payments.stream().mapToLong(p -> p.amount).sum(); }

	private static long payed(Bill b) {
		return b.payments.stream().filter(p -> p.status.equals(CONCILIATED)).mapToLong(p -> p.amount).sum();
	}

	private static long ready(Bill b) { return b.payments.stream().filter(p -> p.status.equals(CONCILIATED)).count(); }

	private void touch(Payment p) {
		p.updated = tick();
		p.bill.updated = tick();
	}

	private static void stream(Bill b, String subject, String body) {
		b.stream.add(map("subject", subject, "body", body, "lastUpdated",
				Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
	}

	/** Strictly increasing milliseconds, so that paging by lastInfoDate never skips a change. */
	private long tick() { return clock = Math.max(System.currentTimeMillis(), clock + 1); }

	// --- pages, files and the bank

	private boolean pages(Req r) throws IOException {
		String p = r.path, tail = p.substring(p.indexOf('/') + 1);
		if (p.startsWith("verify/")) {
			Email e = verifications.remove(tail);
			if (e == null) {
				page(r.x, 404, "Enlace no válido", "El enlace ya fue usado o no existe.");
				return true;
			}
			activate(e);
			r.x.getResponseHeaders().add("Location", r.base + "verified");
			send(r.x, 302, "text/plain", "verified".getBytes(UTF8));
		} else if (p.startsWith("receipt/")) {
			Payment pay = payments.get(num(tail));
			if (pay == null)
				page(r.x, 404, "Comprobante", "Pago no encontrado.");
			else
				page(r.x, 200, "Comprobante de pago", "<p>" + h(pay.bill.subject) + "</p><p>Pagado a " + h(to(pay.bill)) + ": "
						+ money(pay.amount) + "</p><p>Estado: " + pay.status + (pay.doneAt > 0 ? ", " + date(pay.doneAt) : "")
						+ "</p><p>Pago N° " + pay.id + "</p>");
		} else if (p.startsWith("files/")) {
			byte[] data = files.get(p);
			if (data == null)
				page(r.x, 404, "Archivo", "Archivo no encontrado.");
			else
				send(r.x, 200, Objects.toString(URLConnection.guessContentTypeFromName(p), "application/octet-stream"), data);
		} else if (p.startsWith("img/")) {
			BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((tail.split("-")[0].hashCode() & 0xff) / 255f, 0.45f, 0.85f);
			for (int i = 0; i < 96 * 96; i++) img.setRGB(i % 96, i / 96, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			send(r.x, 200, "image/png", png.toByteArray());
		} else if (p.equals("verified"))
			page(r.x, 200, "Correo verificado", "Tu correo fue verificado. Ya puedes ingresar a la aplicación.");
		else if (p.equals("terms"))
			page(r.x, 200, "Condiciones del servicio", "Al usar el servicio aceptas que los pagos se hagan por transferencia "
					+ "desde tu banco y que " + h(seed.get("billingScheme")) + " se cobre según sus comisiones.");
		else if (p.equals("fees"))
			page(r.x, 200, "Comisiones", h(seed.get("billingScheme")) + ": " + seed.get("feePercent") + "% de cada pago recibido.");
		else if (p.equals("done"))
			page(r.x, 200, "Pago terminado", "Puedes volver a la aplicación.");
		else
			return false;
		return true;
	}

	/** A plain bank: /bank/{id}/login shows the login form, and the transfer form once signed in. */
	private void bank(Req r) throws IOException {
		String[] s = r.path.split("/");
		Map<String, Object> bank = s.length == 3 ? banks.get(num(s[1])) : null;
		Payment p = payments.get(num(r.p("paymentId")));
		if (bank == null || p == null) {
			page(r.x, 404, "Banco", "Página no encontrada.");
			return;
		}
		String title = bank.get("name").toString(), action = "/bank/" + s[1] + "/", id = hidden("paymentId", p.id);
		String head = "<p>Pago a <b id='destination'>" + h(to(p.bill)) + "</b> por <b id='amount'>" + money(p.amount) + "</b></p>";
		String login = "<form id='login-form' method='post' action='" + action + "login'>" + id
				+ "<p>RUT <input name='rut'></p><p>Clave <input name='pass' type='password'></p><button>Ingresar</button></form>";
		Map<String, Object> c = customers.stream()
				.filter(x -> lng(x.get("bank")) == lng(bank.get("id")) && rut(x.get("rut")).equals(rut(r.p("rut")))).findFirst()
				.orElse(null);
		if (!r.post()) {
			page(r.x, 200, title, head + login);
			return;
		}
		if (c == null || (s[2].equals("login") && !c.get("password").equals(r.p("pass")))) {
			page(r.x, 200, title, head + "<p class='login-error'>RUT o clave incorrectos</p>" + login);
			return;
		}
		String error = "";
		if (s[2].equals("transfer")) {
			long balance = lng(c.get("balance"));
			if (!c.get("key").equals(r.p("key")))
				error = "<p class='transfer-error'>Clave de transferencia incorrecta</p>";
			else if (balance < p.amount) {
				page(r.x, 200, title, head + "<p id='transfer-rejected'>Saldo insuficiente: la transferencia fue rechazada</p>");
				return;
			} else {
				c.put("balance", balance - p.amount);
				p.events.add("banco: transferencia de " + money(p.amount) + " desde la cuenta " + c.get("account"));
				page(r.x, 200, title, head + (Boolean.TRUE.equals(bank.get("nextDay"))
						? "<p id='transfer-pending'>Transferencia programada para el próximo día hábil</p>" : "<p id='transfer-ok'>Transferencia realizada</p>"));
				return;
			}
		}
		page(r.x, 200, title, head + "<p>Cuenta N° <b id='account-number'>" + h(c.get("account")) + "</b> de <b id='account-holder'>"
				+ h(c.get("name")) + "</b>, saldo " + money(lng(c.get("balance"))) + "</p>" + error
				+ "<form id='transfer-form' method='post' action='" + action + "transfer'>" + id + hidden("rut", c.get("rut"))
				+ "<p>Desde <select id='source' name='source'><option value='" + h(c.get("account")) + "'>Cuenta N° " + h(c.get("account"))
				+ "</option></select> Motivo <select id='reason' name='reason'><option>Pago de servicios</option><option>Otro</option></select></p>"
				+ "<p>Coordenadas <b id='c1'>A1</b><input name='c1'> <b id='c2'>C4</b><input name='c2'> <b id='c3'>E5</b><input name='c3'></p>"
				+ "<p>Clave de transferencia <input name='key' type='password'></p><button>Transferir</button></form>");
	}

	private static String rut(Object rut) {
		return rut == null ? "" : rut.toString().replaceAll("[^0-9kK]", "").toUpperCase();
	}

	private static String hidden(String name, Object value) {
		return "<input type='hidden' name='" + name + "' value='" + h(value) + "'>";
	}

	// --- small helpers

	private static void page(HttpExchange x, int status, String title, String body) throws IOException {
		send(x, status, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset='utf-8'>"
				+ "<meta name='viewport' content='width=device-width'><title>" + h(title) + "</title></head><body><h1>" + h(title)
				+ "</h1>" + body + "</body></html>").getBytes(UTF8));
	}

	private static void json(HttpExchange x, int status, Map<String, Object> body) throws IOException {
		send(x, status, "application/json;charset=UTF-8", JSON.writeValueAsBytes(body));
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("success", true);
		m.putAll(map(kv));
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) m.getOrDefault(key, List.of());
	}

	private static String str(Map<String, Object> m, String key) {
		return m.get(key) == null ? null : m.get(key).toString();
	}

	private static long lng(Object o) { return ((Number) o).longValue(); }

	/** A number sent as text; -1 when it is missing or not a number. */
	private static long num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static long amount(String s) {
		long v;
		try {
			v = new BigDecimal(s.trim()).longValue();
		} catch (NumberFormatException e) {
			throw new Fail("Monto no válido: " + s);
		}
		if (v <= 0) throw new Fail("El monto debe ser mayor que cero");
		return v;
	}

	private static long expires(String s) {
		try {
			return LocalDate.parse(s.trim(), DATE).atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			throw new Fail("Fecha de vencimiento no válida: " + s);
		}
	}

	private static String date(long ms) { return DATE.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())); }

	private static String money(long v) { return "$" + String.format(Locale.forLanguageTag("es-CL"), "%,d", v); }

	private static String url(Req r, String path) { return path.isEmpty() ? "" : r.base + path; }

	private static String nz(String s) { return s == null ? "" : s; }

	private static String h(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
				.replace("\"", "&quot;");
	}
}
