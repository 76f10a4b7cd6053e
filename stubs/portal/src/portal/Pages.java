/*
 * Portal stand-in: what a browser (the app's System tab WebView) gets. Plain HTML pages for sign-in, the
 * customer's systems (/my-solar), the staff list (/staff/monitoring), /connect, /terms and /privacy; and
 * the files a system's page links to: its documents as one-page PDFs (through Pdf) and its photos as PNGs
 * drawn from the two colours data.json gives each photo.
 */
package portal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

final class Pages {
    private Pages() {
    }

    static void page(Portal.Call c) throws Exception {
        Accounts.Session who = Accounts.session(c);
        switch (c.path) {
            case "/" -> c.redirect(who != null && who.staff() ? "/staff/monitoring" : "/my-solar");
            case "/sign-in" -> c.html(200, signIn(c.q.getOrDefault("email", ""), null));
            case "/my-solar", "/staff/monitoring" -> {
                boolean staff = c.path.startsWith("/staff");
                if (who == null || who.staff() != staff) {
                    c.redirect("/sign-in");
                    return;
                }
                c.html(200, systems(who, staff));
            }
            case "/connect" -> c.html(200, shell("Connect your inverter",
                "<p>Your inverter reports to us over your home Wi-Fi. If it has dropped off:</p><ol>"
                    + "<li>Check the Wi-Fi router is on and the inverter's Wi-Fi light is lit.</li>"
                    + "<li>Open your inverter maker's app and choose the Wi-Fi setup.</li>"
                    + "<li>Join the inverter to your home network again, then wait ten minutes.</li></ol>"
                    + "<p>Still stuck? Call us on (07) 5550 0100.</p>"));
            case "/terms" -> c.html(200, shell("Terms",
                "<p>Monitoring watches your system around the clock and tells you when something needs a look. "
                    + "It is billed with your plan, and you can stop it at any time.</p>"
                    + "<p>Figures shown are estimates from your system's readings.</p>"));
            case "/privacy" -> c.html(200, shell("Privacy",
                "<p>We keep your system's readings, your contact details and your service history to run "
                    + "monitoring. We don't sell them, and we share them with an installer only when you ask us to.</p>"));
            default -> c.html(404, shell("Not found", "<p>There's no page at " + esc(c.path) + ".</p>"));
        }
    }

    /** The sign-in page; alert, when given, is the sw-alert paragraph the app reads back. */
    static String signIn(String email, String alert) {
        return shell("Sign in",
            (alert == null ? "" : "<p class=\"sw-alert\">" + esc(alert) + "</p>")
                + "<form method=\"post\" action=\"/api/staff-calc.php\">"
                + "<label>Email <input name=\"username\" type=\"email\" value=\"" + esc(email) + "\"></label>"
                + "<label>Password <input name=\"password\" type=\"password\"></label>"
                + "<label><input name=\"keep\" type=\"checkbox\" value=\"1\" checked> Stay signed in</label>"
                + "<input type=\"hidden\" name=\"next\" value=\"/staff/monitoring\">"
                + "<button>Sign in</button></form>");
    }

    private static String systems(Accounts.Session who, boolean staff) throws Exception {
        JSONObject account = Accounts.account(who.email());
        StringBuilder rows = new StringBuilder();
        for (JSONObject sys : Accounts.systems(who)) {
            JSONObject st = Sites.status(sys);
            rows.append("<tr class=\"").append(esc(st.optString("kind"))).append("\"><td><b>")
                .append(esc(sys.optString("name"))).append("</b><br>").append(esc(sys.optString("address")))
                .append(staff ? "<br>" + esc(sys.optString("customer")) : "").append("</td><td>")
                .append(esc(st.optString("text"))).append("</td><td>")
                .append(st.isNull("powerKw") ? "&mdash;" : String.format("%.2f kW", st.optDouble("powerKw")))
                .append("</td><td>")
                .append(st.isNull("todayKwh") ? "&mdash;" : String.format("%.1f kWh", st.optDouble("todayKwh")))
                .append("</td></tr>");
        }
        String head = staff ? "Every system we watch" : "Hello, " + esc(account == null ? "" : account.optString("name"));
        return shell(staff ? "Monitoring" : "My solar", "<p>" + head + "</p>"
            + (rows.length() == 0 ? "<p>There's no system on this login yet.</p>"
                : "<table><tr><th>System</th><th>Status</th><th>Now</th><th>Today</th></tr>" + rows + "</table>"));
    }

    private static String shell(String title, String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
            + "<style>body{font-family:sans-serif;margin:16px;background:#14191c;color:#eef2f4}"
            + "td,th{padding:6px;text-align:left;border-bottom:1px solid #3c464c}label{display:block;margin:8px 0}"
            + ".sw-alert{color:#ff8a80}</style></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** ?system=K&doc=ID: that document as a one-page PDF. */
    static void doc(Portal.Call c, JSONObject system) throws Exception {
        JSONObject doc = entry(system.optJSONArray("docs"), c.q.get("doc"));
        if (doc == null) {
            c.json(404, Portal.fail("That file isn\u2019t on this system."));
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add(system.optString("name") + ", " + system.optString("address"));
        lines.add("");
        JSONArray text = doc.optJSONArray("lines");
        for (int i = 0; text != null && i < text.length(); i++) lines.add(text.optString(i));
        c.file("application/pdf", Pdf.page(doc.optString("label"), lines), doc.optString("id") + ".pdf");
    }

    /** ?system=K&photo=ID: a 640x400 PNG, background colour with one block of the second colour. */
    static void photo(Portal.Call c, JSONObject system) throws Exception {
        JSONObject photo = entry(system.optJSONArray("photos"), c.q.get("photo"));
        if (photo == null) {
            c.json(404, Portal.fail("That photo isn\u2019t on this system."));
            return;
        }
        JSONArray colors = photo.optJSONArray("colors");
        BufferedImage img = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colors == null ? "#8fb3d9" : colors.optString(0, "#8fb3d9")));
        g.fillRect(0, 0, 640, 400);
        g.setColor(Color.decode(colors == null ? "#1f3550" : colors.optString(1, "#1f3550")));
        g.fillRect(120, 140, 400, 180);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        c.file("image/png", png.toByteArray(), photo.optString("id") + ".png");
    }

    private static JSONObject entry(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && !o.optString("id").isEmpty() && o.optString("id").equals(id)) return o;
        }
        return null;
    }
}
