/*
 * Portal stand-in: logins and the account. Checks passwords against the accounts in data.json, keeps the
 * sessions in memory behind the solpac_cust / solpac_staff cookies ("keep" makes the cookie persistent),
 * runs the emailed-code password reset and the invite, lists what a login may see (me, the staff fleet),
 * and answers the account-level actions the app posts (sessions, password, emails, texts, invoices,
 * service bookings, the upgrade request). Passwords are plain text here: this is a stand-in, not a service.
 */
package portal;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
    static final String CUSTOMER = "solpac_cust";
    static final String STAFF = "solpac_staff";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    record Session(String token, String email, boolean staff, long since, long until, String agent) {
    }

    private record Code(String code, long until) {
    }

    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final Map<String, Code> CODES = new HashMap<>();

    private Accounts() {
    }

    static void forget() {
        SESSIONS.clear();
        CODES.clear();
    }

    // ---- sign-in and sessions ----

    /** POST /api/staff-calc.php: a 303 with the session cookie, or the sign-in page with its sw-alert. */
    static void signIn(Portal.Call c) throws Exception {
        if (!c.method.equals("POST")) {
            c.redirect("/sign-in");
            return;
        }
        Map<String, String> f = c.form();
        String who = f.getOrDefault("username", "").trim();
        JSONObject account = account(who);
        if (account == null || !account.optString("password").equals(f.getOrDefault("password", ""))) {
            Portal.log("sign-in refused for " + who, false);
            c.html(200, Pages.signIn(who, "That email or password isn\u2019t right. Check both, or reset your password."));
            return;
        }
        String keep = f.getOrDefault("keep", "");
        Session s = open(c, account, !keep.isEmpty() && !keep.equals("0"));
        String next = f.getOrDefault("next", "");
        c.redirect(!s.staff() ? "/my-solar" : next.startsWith("/") && !next.startsWith("//") ? next : "/staff/monitoring");
    }

    /**
     * Starts a session for this account and sets its cookie. Whatever session the request still carried
     * ends first, and the other kind of cookie is cleared, so one sign-in replaces the last.
     */
    private static Session open(Portal.Call c, JSONObject account, boolean keep) throws Exception {
        endCarried(c);
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b));
        long now = System.currentTimeMillis();
        boolean staff = account.optBoolean("staff");
        Session s = new Session(token.toString(), account.optString("email").toLowerCase(), staff, now,
            now + (keep ? 30 * DAY : DAY / 2), c.header("User-Agent"));
        SESSIONS.put(s.token(), s);
        c.cookie((staff ? STAFF : CUSTOMER) + "=" + s.token() + "; Path=/; Secure; HttpOnly; SameSite=Lax"
            + (keep ? "; Max-Age=" + 30 * DAY / 1000 : ""));
        c.cookie((staff ? CUSTOMER : STAFF) + "=; Path=/; Max-Age=0");
        Portal.log("signed in " + s.email() + (staff ? " (staff)" : "") + (keep ? ", kept" : ""), false);
        return s;
    }

    /** The live session this request carries, the customer cookie first; null when there is none. */
    static Session session(Portal.Call c) {
        Session s = carried(c, CUSTOMER, false);
        return s != null ? s : carried(c, STAFF, true);
    }

    private static Session carried(Portal.Call c, String cookie, boolean staff) {
        Session s = SESSIONS.get(c.cookies().getOrDefault(cookie, ""));
        if (s == null || s.staff() != staff) return null;
        if (s.until() < System.currentTimeMillis()) {
            SESSIONS.remove(s.token());
            return null;
        }
        return s;
    }

    private static void endCarried(Portal.Call c) {
        Map<String, String> jar = c.cookies();
        SESSIONS.remove(jar.getOrDefault(CUSTOMER, ""));
        SESSIONS.remove(jar.getOrDefault(STAFF, ""));
    }

    /** Ends this account's sessions other than keepToken (null ends all); returns how many ended. */
    private static int endOthers(String email, String keepToken) {
        int n = 0;
        for (Iterator<Session> it = SESSIONS.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.email().equals(email) && !s.token().equals(keepToken)) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    // ---- who may see what ----

    static JSONObject account(String email) {
        JSONArray all = Portal.data.optJSONArray("accounts");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            if (a != null && a.optString("email").equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    /** The systems this session may open: its own, or every system for staff. */
    static List<JSONObject> systems(Session s) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = Portal.data.optJSONArray("systems");
        JSONObject account = account(s.email());
        JSONArray own = account == null ? null : account.optJSONArray("systems");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject sys = all.optJSONObject(i);
            if (sys != null && (s.staff() || contains(own, sys.optString("key")))) out.add(sys);
        }
        return out;
    }

    /** The system under key when this session may see it, else null. */
    static JSONObject visible(Session s, String key) {
        for (JSONObject sys : systems(s)) if (sys.optString("key").equals(key)) return sys;
        return null;
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; list != null && i < list.length(); i++) if (list.optString(i).equals(value)) return true;
        return false;
    }

    /** GET /api/my-solar.php?me=1: the profile and its systems, each with its status now. */
    static JSONObject me(Session s) throws Exception {
        JSONObject account = account(s.email());
        JSONArray list = new JSONArray();
        for (JSONObject sys : systems(s)) {
            JSONObject st = Sites.status(sys);
            list.put(new JSONObject()
                .put("key", sys.optString("key"))
                .put("name", sys.optString("name"))
                .put("address", sys.optString("address"))
                .put("kwp", sys.opt("kwp"))
                .put("brand", sys.optString("brand"))
                .put("comm", sys.optBoolean("comm"))
                .put("status", st.optString("kind"))
                .put("sub", st.optString("text")));
        }
        return new JSONObject().put("ok", true)
            .put("name", account == null ? "" : account.optString("name"))
            .put("email", account == null ? s.email() : account.optString("email"))
            .put("staff", s.staff())
            .put("systems", list);
    }

    /** GET /api/staff-monitor.php?list=1: every plant with its status, for a staff session only. */
    static void fleet(Portal.Call c) throws Exception {
        Session s = carried(c, STAFF, true);
        if (s == null) {
            c.json(401, Portal.auth());
            return;
        }
        JSONArray plants = new JSONArray();
        for (JSONObject sys : systems(s)) {
            JSONObject st = Sites.status(sys);
            plants.put(new JSONObject()
                .put("key", sys.optString("key"))
                .put("display", sys.optString("name"))
                .put("customer", sys.optString("customer"))
                .put("address", sys.optString("address"))
                .put("kwp", sys.opt("kwp"))
                .put("brand", sys.optBoolean("comm") ? "site" : sys.optString("brand").toLowerCase())
                .put("brandLabel", sys.optString("brand"))
                .put("status", st.optString("kind"))
                .put("sub", st.optString("text"))
                .put("powerKw", st.opt("powerKw"))
                .put("todayKwh", st.opt("todayKwh"))
                .put("alerts", st.optJSONArray("alerts") == null ? new JSONArray() : st.optJSONArray("alerts")));
        }
        c.json(200, new JSONObject().put("ok", true).put("plants", plants));
    }

    // ---- password reset and invite ----

    /** POST /api/staff-password-reset.php {step: send|check|reset, email, code?, password?}. */
    static void reset(Portal.Call c) throws Exception {
        JSONObject b = c.json();
        if (b == null) b = new JSONObject();
        String email = b.optString("email").trim().toLowerCase();
        String step = b.optString("step");
        JSONObject account = account(email);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            c.json(200, Portal.fail("Enter the email on your login."));
        } else if (step.equals("send") || step.equals("request")) {
            if (account != null) {
                String code = String.format("%06d", RANDOM.nextInt(1_000_000));
                CODES.put(email, new Code(code, System.currentTimeMillis() + 15 * 60 * 1000));
                Portal.log("reset code for " + email + ": " + code, true);
            } else {
                Portal.log("reset asked for " + email + ", which is on no login", false);
            }
            c.json(200, Portal.ok("If that email is on a login, a 6-digit code is on its way. It lasts 15 minutes."));
        } else if (!codeMatches(email, b.optString("code"))) {
            c.json(200, Portal.fail("That code isn\u2019t right, or it has run out. Ask for a new one."));
        } else if (step.equals("check")) {
            c.json(200, Portal.ok("That code is right. Choose your new password."));
        } else if (!step.equals("reset")) {
            c.json(200, Portal.fail("That step isn\u2019t one this portal knows."));
        } else if (b.optString("password").length() < 10) {
            c.json(200, Portal.fail("Use at least 10 characters."));
        } else {
            account.put("password", b.optString("password"));
            CODES.remove(email);
            int ended = endOthers(email, null);
            Portal.log("password reset for " + email + "; " + ended + " session(s) ended", false);
            c.json(200, Portal.ok("Your password is changed. Sign in with it now."));
        }
    }

    private static boolean codeMatches(String email, String code) {
        Code held = CODES.get(email);
        if (held == null || held.until() < System.currentTimeMillis()) return false;
        return held.code().equals(code.replace(" ", ""));
    }

    /** {action: invite, token, password}: sets the invited login's password and signs it in. */
    static void invite(Portal.Call c, JSONObject b) throws Exception {
        JSONObject invite = null;
        JSONArray invites = Portal.data.optJSONArray("invites");
        for (int i = 0; invites != null && i < invites.length(); i++) {
            JSONObject inv = invites.optJSONObject(i);
            if (inv != null && inv.optString("token").equals(b.optString("token").trim())) invite = inv;
        }
        String password = b.optString("password");
        if (invite == null) {
            c.json(200, Portal.fail("That invite link isn\u2019t one we sent. Ask us for a new one."));
        } else if (invite.optBoolean("used")) {
            c.json(200, Portal.fail("That invite has been used already. Sign in, or reset your password."));
        } else if (password.length() < 10) {
            c.json(200, Portal.fail("Use at least 10 characters."));
        } else {
            JSONObject account = account(invite.optString("email"));
            if (account == null) {
                account = new JSONObject().put("email", invite.optString("email")).put("name", invite.optString("name"))
                    .put("systems", new JSONArray());
                Portal.data.getJSONArray("accounts").put(account);
            }
            JSONArray own = account.getJSONArray("systems");
            JSONArray add = invite.optJSONArray("systems");
            for (int i = 0; add != null && i < add.length(); i++) if (!contains(own, add.optString(i))) own.put(add.optString(i));
            account.put("password", password);
            invite.put("used", true);
            Session s = open(c, account, false);
            String first = account.optString("name").split(" ")[0];
            c.json(200, me(s).put("message", "Welcome, " + first + ". Your password is set and you\u2019re signed in."));
        }
    }

    // ---- account-level actions ----

    /** The account-level actions; null when the action is not one of these (Sites gets it then). */
    static JSONObject act(Portal.Call c, Session s, JSONObject system, JSONObject b) throws Exception {
        String action = b.optString("action");
        JSONObject account = account(s.email());
        switch (action) {
            case "signout" -> {
                endCarried(c);
                c.cookie(CUSTOMER + "=; Path=/; Max-Age=0");
                c.cookie(STAFF + "=; Path=/; Max-Age=0");
                return Portal.ok("You\u2019re signed out.");
            }
            case "sessions" -> {
                JSONArray list = new JSONArray();
                for (Session x : SESSIONS.values()) {
                    if (!x.email().equals(s.email())) continue;
                    list.put(new JSONObject().put("since", java.time.Instant.ofEpochMilli(x.since()).toString())
                        .put("agent", x.agent()).put("current", x.token().equals(s.token())));
                }
                String msg = list.length() == 1 ? "Only this phone is signed in."
                    : "Signed in on " + list.length() + " phones and browsers, this one included.";
                return Portal.ok(msg).put("sessions", list);
            }
            case "sessions-out", "signout-others" -> {
                int n = endOthers(s.email(), s.token());
                return Portal.ok(n == 0 ? "No other phones or browsers were signed in."
                    : "Signed out " + n + (n == 1 ? " other phone or browser." : " other phones and browsers."));
            }
            case "password" -> {
                if (account == null || !account.optString("password").equals(b.optString("current"))) {
                    return Portal.fail("Your current password isn\u2019t right.");
                }
                if (b.optString("password").length() < 10) return Portal.fail("Use at least 10 characters.");
                account.put("password", b.optString("password"));
                return Portal.ok("Password changed. Use it the next time you sign in.");
            }
            case "sms-ask" -> {
                String digits = b.optString("mobile").replaceAll("[\\s()-]", "").replaceFirst("^\\+?61", "0");
                if (!digits.matches("04\\d{8}")) return Portal.fail("That doesn\u2019t look like a mobile number.");
                String pretty = digits.substring(0, 4) + " " + digits.substring(4, 7) + " " + digits.substring(7);
                if (account != null) account.put("smsAsked", pretty);
                return Portal.ok("Thanks. We\u2019ll call " + pretty + " to confirm the price before any texts start.");
            }
            default -> {
                // the rest belong to one system
            }
        }
        if (!List.of("emails", "inv-resend", "service", "service-other", "upgrade-request").contains(action)) return null;
        if (system == null) return Portal.fail("That system isn\u2019t on this login.");
        return switch (action) {
            case "emails" -> emails(system, b);
            case "inv-resend" -> resend(system, b.optString("inv"), account);
            case "upgrade-request" -> upgrade(system);
            default -> service(system, b, action.equals("service-other"));
        };
    }

    private static JSONObject emails(JSONObject system, JSONObject b) throws Exception {
        JSONObject e = system.optJSONObject("emails");
        if (e == null) system.put("emails", e = new JSONObject());
        String to = b.optString("to").trim();
        String every = b.optString("every");
        JSONArray options = e.optJSONArray("everyOptions");
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Portal.fail("That email address doesn\u2019t look right.");
        if (options != null && !contains(options, every)) return Portal.fail("Choose how often alarm emails repeat.");
        boolean faults = b.optBoolean("faults");
        e.put("to", to).put("faults", faults).put("every", every);
        String alarms = !faults ? "Alarm emails are off."
            : every.equals("Never") ? "Alarm emails come once, without repeats."
            : "Alarm emails repeat every " + every + " while an alarm lasts.";
        return Portal.ok("Saved. Emails go to " + to + ". " + alarms);
    }

    private static JSONObject resend(JSONObject system, String key, JSONObject account) throws Exception {
        JSONObject plan = system.optJSONObject("plan");
        JSONArray invoices = plan == null ? null : plan.optJSONArray("invoices");
        for (int i = 0; invoices != null && i < invoices.length(); i++) {
            JSONObject inv = invoices.optJSONObject(i);
            if (inv == null || !inv.optString("key").equals(key)) continue;
            JSONObject e = system.optJSONObject("emails");
            String to = e != null && !e.optString("to").isBlank() ? e.optString("to")
                : account == null ? "your email" : account.optString("email");
            Portal.log("invoice " + inv.optString("number") + " resent to " + to, false);
            return Portal.ok("Invoice " + inv.optString("number") + " is on its way to " + to + ".");
        }
        return Portal.fail("That invoice isn\u2019t on this system.");
    }

    private static JSONObject service(JSONObject system, JSONObject b, boolean other) throws Exception {
        String note = b.optString("note").trim();
        if (note.isEmpty()) return Portal.fail("Tell us what you need in a line.");
        if (!other && system.optBoolean("outOfArea")) {
            return Portal.fail("We don\u2019t service " + system.optString("address") + ". Tell us your installer and we\u2019ll send them the details.");
        }
        String business = b.optString("business").trim();
        String email = b.optString("email").trim();
        if (other && (business.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
            return Portal.fail("Tell us the installer\u2019s business and email.");
        }
        JSONArray events = system.optJSONArray("events");
        if (events == null) system.put("events", events = new JSONArray());
        String ref = "SV-" + (1001 + events.length());
        String title = (other ? "Details sent to " + business : "Service booked") + " (" + ref + "): " + note;
        events.put(new JSONObject().put("title", title).put("from", Portal.now().toString()).put("open", true));
        Portal.log(title, false);
        return Portal.ok(other
            ? "We\u2019ve sent your system\u2019s details and your note to " + business + " at " + email + ". Reference " + ref + "."
            : "Booked. We\u2019ll call within one business day to pick a time at " + system.optString("address") + ". Reference " + ref + ".");
    }

    private static JSONObject upgrade(JSONObject system) throws Exception {
        if (system.optBoolean("upgrade")) return Portal.ok("The upgrade is already on " + system.optString("name") + ".");
        String asked = system.optString("upgradeAsked");
        if (!asked.isBlank()) return Portal.ok("You asked on " + asked + ". We\u2019ll be in touch about the upgrade soon.");
        system.put("upgradeAsked", Portal.now().toLocalDate().toString());
        JSONArray events = system.optJSONArray("events");
        if (events == null) system.put("events", events = new JSONArray());
        events.put(new JSONObject().put("title", "Asked about the upgrade").put("from", Portal.now().toString()).put("open", true));
        return Portal.ok("Thanks. We\u2019ll call about adding the upgrade to " + system.optString("name") + ".");
    }
}
