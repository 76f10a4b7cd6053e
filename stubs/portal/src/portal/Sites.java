/*
 * Portal stand-in: the per-system replies of /api/my-solar.php. Everything here is worked out from
 * the readings model (Sim) and the system's entry in data.json, into which the actions below save
 * their state (under "saved", "tariff", "bill" and "assets"): the page, energy for a range, big
 * loads, the bill, My energy, battery tonight, off the grid, the tariff check, trends, insights,
 * site performance and history, the staff status, and PDF reports. Sheets covered by the upgrade
 * answer {"ok":true,"locked":true} unless the system's "upgrade" is true.
 */
package portal;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Sites {
    private Sites() {}

    // ---- entry points (P1 calls these) ------------------------------------------

    /** Every GET /api/my-solar.php?system=K&… reply. */
    static JSONObject get(JSONObject s, Map<String, String> q) throws Exception {
        synchronized (s) {
            String date = q.getOrDefault("date", "");
            if (q.containsKey("energy")) return energy(s, q.getOrDefault("range", "day"), date);
            if (q.containsKey("loads")) return paid(s) ? ok(null, loads(s, date)) : locked();
            if (q.containsKey("bill")) return paid(s) ? ok(null, bill(s)) : locked();
            if (q.containsKey("myenergy")) return paid(s) ? ok(null, myEnergy(s, q.getOrDefault("range", "day"), date)) : locked();
            if (q.containsKey("insights")) return paid(s) ? ok(null, insights(s)) : locked();
            if (q.containsKey("trend") || q.containsKey("trends")) return ok(null, trends(s));
            if (q.containsKey("night")) return ok(null, night(s));
            if (q.containsKey("offgrid")) return ok(null, offgrid(s));
            if (q.containsKey("tariff")) return ok(null, tariffCheck(s));
            if (q.containsKey("comm") || q.containsKey("perf") || q.containsKey("performance")) return perf(s);
            if (q.containsKey("history")) return history(s, q.getOrDefault("month", ""), q.getOrDefault("year", ""));
            String[] why = new String[1];
            if (q.containsKey("report"))
                return report(s, q.getOrDefault("period", ""), why) != null ? ok("That report is ready.", null) : fail(why[0]);
            if (q.containsKey("commReport"))
                return commReport(s, q.getOrDefault("ym", ""), why) != null ? ok("That report is ready.", null) : fail(why[0]);
            return page(s);
        }
    }

    /** The PDF for report=1&period=… or commReport=1&ym=…; null when it isn't one, or can't be made (get says why). */
    static byte[] pdf(JSONObject s, Map<String, String> q) throws Exception {
        synchronized (s) {
            if (q.containsKey("report")) return report(s, q.getOrDefault("period", ""), null);
            if (q.containsKey("commReport")) return commReport(s, q.getOrDefault("ym", ""), null);
            return null;
        }
    }

    /** System-scoped POST actions; null when the action belongs elsewhere. */
    static JSONObject act(JSONObject s, JSONObject b) throws Exception {
        synchronized (s) {
            String a = b.optString("action");
            switch (a) {
                case "load-label": case "load-tag": case "load-tag-edit": case "load-mark":
                    return paid(s) ? loadAct(s, a, b) : fail("Big loads are part of the upgrade.");
                case "me-label": case "me-dismiss":
                    return paid(s) ? meAct(s, a, b) : fail("My energy is part of the upgrade.");
                case "bill-set":
                    return paid(s) ? billSet(s, b) : fail("Your bill is part of the upgrade.");
                case "trend-cause": case "trend-fixed":
                    return trendAct(s, a, b);
                case "assets-set":
                    return assetsSet(s, b);
                default:
                    return null;
            }
        }
    }

    /**
     * {kind, look, text, sub, at, powerKw, todayKwh, alerts:[{kind, text}]} from the latest readings. kind is the
     * fleet's word (ok, offline, fault, under, or blank before the first reading); look is what the app's status
     * chip and alert worker read (ok, attention, offline, watch).
     */
    static JSONObject status(JSONObject s) throws Exception {
        synchronized (s) {
            return status0(s);
        }
    }

    // ---- small helpers -----------------------------------------------------------

    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONObject ok(String message, JSONObject result) throws Exception {
        return o("ok", true, "message", message, "result", result);
    }

    static JSONObject fail(String message) throws Exception { return o("ok", false, "message", message); }

    static JSONObject locked() throws Exception {
        return o("ok", true, "locked", true, "message", "This is part of the monitoring upgrade.");
    }

    static boolean paid(JSONObject s) { return s.optBoolean("upgrade"); }

    static JSONObject child(JSONObject o, String k) throws Exception {
        JSONObject c = o.optJSONObject(k);
        if (c == null) { c = new JSONObject(); o.put(k, c); }
        return c;
    }

    static JSONObject saved(JSONObject s, String k) throws Exception { return child(child(s, "saved"), k); }

    static double r(double x, int dp) {
        if (Double.isNaN(x) || Double.isInfinite(x)) return 0;
        double p = Math.pow(10, dp);
        return Math.round(x * p) / p;
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);

    static String day(LocalDate d) { return d.format(DAY); }
    static String dshort(LocalDate d) { return d.format(SHORT); }

    /** A quarter-hour index as "2:15 pm". */
    static String clock(int q) {
        int min = q * 15, h24 = (min / 60) % 24, m = min % 60, h = h24 % 12 == 0 ? 12 : h24 % 12;
        return h + (m == 0 ? "" : ":" + (m < 10 ? "0" : "") + m) + (h24 < 12 ? " am" : " pm");
    }

    static String when(LocalDateTime t) { return dshort(t.toLocalDate()) + ", " + clock(t.getHour() * 4 + t.getMinute() / 15); }
    static String money(double v) { return (v < 0 ? "−$" : "$") + String.format(Locale.US, "%,.2f", Math.abs(v)); }
    static String kwh(double v) { return String.format(Locale.US, "%,.1f kWh", v); }

    static LocalDate parseDate(String t) {
        try { return LocalDate.parse(t.length() > 10 ? t.substring(0, 10) : t); } catch (Exception e) { return null; }
    }

    interface SlotFn { void at(LocalDate d, int s, Sim.Day day); }

    /** Visits every read slot from `from` to `to` inclusive. */
    static void each(Sim m, LocalDate from, LocalDate to, SlotFn f) {
        if (from.isBefore(m.install)) from = m.install;
        LocalDate t = Sim.today();
        if (to.isAfter(t)) to = t;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            int n = m.read(d);
            if (n == 0) continue;
            Sim.Day day = m.day(d);
            for (int s = 0; s < n; s++) f.at(d, s, day);
        }
    }

    // ---- tariffs: the plans on offer (rates in $ and $/kWh, supply per day, demand per kW per day) ----

    static final JSONObject PLANS = parse("""
        {"nets": [{"id": "energex", "name": "Energex (south-east Queensland)"},
                  {"id": "ergon", "name": "Ergon (regional Queensland)"}],
         "plans": {
          "energex": [
            {"id": "ex-flat", "name": "Single rate", "type": "flat", "supply": 1.12, "rate": 0.3123, "feed": 0.05},
            {"id": "ex-tou", "name": "Time of use", "type": "tou", "supply": 1.18, "peak": 0.4215, "shoulder": 0.2741, "off": 0.2310, "feed": 0.05},
            {"id": "ex-demand", "name": "Demand", "type": "demand", "supply": 0.98, "rate": 0.2275, "demand": 0.3870, "feed": 0.05}],
          "ergon": [
            {"id": "er-flat", "name": "Tariff 11 single rate", "type": "flat", "supply": 1.31, "rate": 0.3052, "feed": 0.09},
            {"id": "er-tou", "name": "Tariff 12 time of use", "type": "tou", "supply": 1.36, "peak": 0.4480, "shoulder": 0.2899, "off": 0.2402, "feed": 0.09}]},
         "check": {
            "amber": {"label": "Wholesale pass-through", "type": "market", "supply": 1.05, "feed": 0},
            "sre": {"label": "Solar hours free (11 am to 2 pm)", "type": "sre", "supply": 1.25, "rate": 0.3590, "feed": 0.03}}}
        """);

    static JSONObject parse(String t) {
        try { return new JSONObject(t); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The system's chosen plan, else its network's first plan. */
    static JSONObject plan(JSONObject s) {
        JSONObject t = s.optJSONObject("tariff");
        String net = t == null ? "energex" : t.optString("net", "energex"), tid = t == null ? "" : t.optString("tid");
        JSONArray list = PLANS.optJSONObject("plans").optJSONArray(net);
        if (list == null) list = PLANS.optJSONObject("plans").optJSONArray("energex");
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("id").equals(tid)) return list.optJSONObject(i);
        return list.optJSONObject(0);
    }

    /** The band a slot falls in under plan p. */
    static String band(JSONObject p, int s) {
        switch (p.optString("type")) {
            case "tou":
                if (s >= 64 && s < 84) return "peak";
                return (s >= 88 || s < 28) ? "off" : "shoulder";
            case "sre":
                return (s >= 44 && s < 56) ? "free" : "rate";
            default:
                return "rate";
        }
    }

    static final Map<String, String> BAND_NAMES = Map.of("rate", "All day", "peak", "Peak (4 to 9 pm)",
        "shoulder", "Shoulder", "off", "Off-peak (10 pm to 7 am)", "free", "Free (11 am to 2 pm)");

    /** {import rate, feed-in rate} for slot s of day d under plan p. */
    static double[] rate(JSONObject p, Sim.Day day, LocalDate d, int s) {
        if (p.optString("type").equals("market")) {
            double t = s * 0.25 + 0.125;
            double w = 0.10 + 0.22 * Sim.trap(t, 15, 17, 20, 22) + 0.05 * Sim.trap(t, 5.5, 7, 8, 9.5)
                - 0.14 * Sim.clear(d, s) * day.weather + 0.12;
            return new double[]{w, w - 0.08};
        }
        String b = band(p, s);
        return new double[]{b.equals("free") ? 0 : p.optDouble(b, 0), p.optDouble("feed", 0)};
    }

    static final String[] BANDS = {"rate", "peak", "shoulder", "off", "free"};

    /**
     * One day under plan p: {saved, usage $, feed-in credit $, highest peak-time import kW, then kWh and $ per band}.
     * Kept on the model once the day is complete.
     */
    static double[] dayCost(Sim m, JSONObject p, LocalDate d) {
        String key = p.optString("id", p.optString("label")) + d;
        int n = m.read(d);
        double[] c = n == Sim.N ? m.memo.get(key) : null;
        if (c != null) return c;
        c = new double[4 + 2 * BANDS.length];
        Sim.Day day = n > 0 ? m.day(d) : null;
        for (int s = 0; s < n; s++) {
            double imp = day.val(s, 2) * 0.25, exp = day.val(s, 3) * 0.25;
            double[] rt = rate(p, day, d, s);
            int b = Arrays.asList(BANDS).indexOf(band(p, s));
            c[0] += (day.val(s, 1) * 0.25 - imp) * rt[0] + exp * rt[1];
            c[1] += imp * rt[0];
            c[2] += exp * rt[1];
            if (s >= 64 && s < 84) c[3] = Math.max(c[3], day.val(s, 2));
            c[4 + b] += imp;
            c[4 + BANDS.length + b] += imp * rt[0];
        }
        if (n == Sim.N) m.memo.put(key, c);
        return c;
    }

    /** What a period costs under plan p: {supply, usage, demand, feed credit, days}, and kWh and $ per band into bands. */
    static double[] cost(Sim m, JSONObject p, LocalDate from, LocalDate to, Map<String, double[]> bands) {
        double[] c = new double[5];
        double peakKw = 0;
        LocalDate a = from.isBefore(m.install) ? m.install : from, b = to.isAfter(Sim.today()) ? Sim.today() : to;
        for (LocalDate d = a; !d.isAfter(b); d = d.plusDays(1)) {
            double[] x = dayCost(m, p, d);
            c[1] += x[1];
            c[3] += x[2];
            peakKw = Math.max(peakKw, x[3]);
            for (int i = 0; bands != null && i < BANDS.length; i++)
                if (x[4 + i] > 0) {
                    double[] v = bands.computeIfAbsent(BANDS[i], k -> new double[2]);
                    v[0] += x[4 + i];
                    v[1] += x[4 + BANDS.length + i];
                }
        }
        c[4] = Math.max(0, ChronoUnit.DAYS.between(a, b) + 1);
        c[0] = c[4] * p.optDouble("supply", 0);
        c[2] = c[4] * p.optDouble("demand", 0) * peakKw;
        return c;
    }

    /** What the system saved over a period under plan p: power it didn't have to buy, plus feed-in credit. */
    static double saved(Sim m, JSONObject p, LocalDate from, LocalDate to) {
        double v = 0;
        LocalDate b = to.isAfter(Sim.today()) ? Sim.today() : to;
        for (LocalDate d = from.isBefore(m.install) ? m.install : from; !d.isAfter(b); d = d.plusDays(1)) v += dayCost(m, p, d)[0];
        return v;
    }

    // ---- status, conditions and events ---------------------------------------------

    private static JSONObject status0(JSONObject s) throws Exception {
        Sim m = Sim.of(s);
        LocalDateTime now = Sim.now();
        Object[] last = m.latest();
        JSONArray alerts = new JSONArray();
        String look = "ok", kind = "ok", text = "Running well", sub = "", at = "";
        double kw = 0;
        if (last != null) {
            LocalDate d = (LocalDate) last[0];
            int q = (Integer) last[1];
            Sim.Day day = m.day(d);
            kw = day.val(q, 0);
            at = Sim.iso(Sim.slotStart(d, q + 1));
            double made = m.totals(Sim.today())[0];
            sub = kw > 0.05 ? "Making " + String.format(Locale.US, "%.1f", kw) + " kW now · " + kwh(made) + " today"
                : "Made " + kwh(made) + " today";
            if (day.off[q] && m.grid) { text = "Running through a grid outage"; sub = "The grid is off. " + sub; }
        } else {
            look = "watch"; kind = ""; text = "Waiting for its first reading";
        }
        JSONObject shade = shadeFinding(m);
        if (shade != null && shade.optString("state").equals("open")) {
            look = "attention"; kind = "under"; text = "Afternoon output is down";
            sub = shade.optString("story");
            alerts.put(o("kind", kind, "text", text));
        }
        for (int i = 0; i < m.faults.length(); i++) {
            JSONObject f = m.faults.optJSONObject(i);
            LocalDateTime a = Sim.time(f.optString("from"));
            boolean open = f.optString("to").isEmpty() || Sim.time(f.optString("to")).isAfter(now);
            if (!a.isAfter(now) && open) {
                look = "attention"; kind = "fault"; text = "Inverter fault " + f.optString("code");
                sub = f.optString("meaning", f.optString("name"));
                alerts.put(o("kind", kind, "text", text));
            }
        }
        if (m.offlineSince != null && !m.offlineSince.isAfter(now)) {
            look = "offline"; kind = "offline"; text = "Not reporting";
            sub = "No reading since " + when(m.offlineSince) + ". Usually the inverter has lost its Wi-Fi.";
            kw = 0;
            alerts.put(o("kind", kind, "text", text));
        }
        return o("kind", kind, "look", look, "text", text, "sub", sub, "at", at, "powerKw", r(kw, 2),
            "todayKwh", r(m.totals(Sim.today())[0], 1), "alerts", alerts);
    }

    /** Clear afternoons checked against what the sun allowed: an open, watched or gone shading finding, or null. */
    static JSONObject shadeFinding(Sim m) throws Exception {
        if (m.shade == null) return null;
        int a = m.shade.optInt("a", 56), b = m.shade.optInt("b", 68);
        LocalDate today = Sim.today();
        List<Double> normal = new ArrayList<>();
        LocalDate lowFrom = null, epFrom = null, epTo = null;
        int lowCount = 0;
        double lowSum = 0, epRatio = 0;
        for (LocalDate d = m.install; !d.isAfter(today); d = d.plusDays(1)) {
            if (m.read(d) < b) continue;
            Sim.Day day = m.day(d);
            if (day.cls != 0) continue;
            double exp = 0, act = 0;
            boolean clean = true;
            for (int q = a; q < b; q++) {
                clean &= !day.fault[q] && !day.off[q];
                exp += day.irr[q] * Sim.DERATE * (1 - 0.005 * m.years(d));
                act += day.val(q, 0);
            }
            if (!clean || exp < 0.05 * m.kwp) continue;
            double ratio = act / exp;
            if (ratio < 0.9) {
                if (lowFrom == null) { lowFrom = d; lowCount = 0; lowSum = 0; }
                lowCount++; lowSum += ratio;
            } else if (ratio >= 0.95) {
                if (lowCount >= 3) { epFrom = lowFrom; epTo = d; epRatio = lowSum / lowCount; }
                lowFrom = null; lowCount = 0;
                normal.add(ratio);
            }
        }
        double norm = normal.isEmpty() ? 1 : normal.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        String state;
        LocalDate from;
        double ratio;
        if (lowCount >= 3) {
            from = lowFrom; ratio = lowSum / lowCount;
            state = m.shadeFixed != null && m.shadeFixed.toLocalDate().isAfter(lowFrom.minusDays(1)) ? "watch" : "open";
        } else if (epFrom != null && epTo.isAfter(today.minusDays(60))) {
            from = epFrom; ratio = epRatio; state = "gone";
        } else return null;
        LocalDate until = state.equals("gone") ? epTo : today;
        double[] lost = new double[1];
        long span = Math.max(1, ChronoUnit.DAYS.between(from, until));
        each(m, from, until.minusDays(1), (d, q, day) -> {
            if (q >= a && q < b && !day.fault[q] && !day.off[q])
                lost[0] += Math.max(0, day.irr[q] * Sim.DERATE * (1 - 0.005 * m.years(d)) - day.val(q, 0)) * 0.25;
        });
        double pct = (ratio / norm - 1) * 100;
        String win = clock(a) + " to " + clock(b);
        JSONObject f = o("id", m.shadeId(), "kind", "shade", "title", "Afternoons are down", "pct", r(pct, 1),
            "state", state, "from", from.toString(),
            "story", "Since " + dshort(from) + ", sunny afternoons from " + win + " have made about "
                + Math.round(-pct) + "% less than the sunshine allowed. Mornings are normal, so the panels are fine.",
            "predict", "Left as it is, that’s about " + Math.round(lost[0] / span * 365) + " kWh a year.",
            "tip", "Something is casting a shadow late in the day. A tree that has grown is the usual cause.");
        JSONArray lines = new JSONArray();
        if (state.equals("gone")) {
            f.put("to", epTo.toString()).remove("predict");
            lines.put("Lost while it lasted: " + kwh(lost[0]) + ".").put("Back to normal since " + dshort(epTo) + ".");
        } else {
            lines.put(lowCount + " sunny afternoons checked since then.").put("Lost so far: " + kwh(lost[0]) + ".");
        }
        if (state.equals("watch")) lines.put("You told us it’s fixed. We’re watching the next sunny afternoons.");
        f.put("lines", lines);
        return f;
    }

    /** Grid outages found in the readings: {from, to} pairs of slot-start times, newest last. */
    static List<LocalDateTime[]> outages(Sim m, LocalDate from) {
        List<LocalDateTime[]> out = new ArrayList<>();
        if (!m.grid) return out;
        LocalDateTime[] cur = {null};
        each(m, from, Sim.today(), (d, s, day) -> {
            if (day.off[s] && cur[0] == null) cur[0] = Sim.slotStart(d, s);
            if (!day.off[s] && cur[0] != null) { out.add(new LocalDateTime[]{cur[0], Sim.slotStart(d, s)}); cur[0] = null; }
        });
        if (cur[0] != null) out.add(new LocalDateTime[]{cur[0], null});
        return out;
    }

    /** The last year's events, newest first: faults, going offline, grid outages, shading, and saved events. */
    static JSONArray history(JSONObject s, Sim m) throws Exception {
        LocalDateTime now = Sim.now(), since = now.minusDays(365);
        List<JSONObject> ev = new ArrayList<>();
        for (int i = 0; i < m.faults.length(); i++) {
            JSONObject f = m.faults.optJSONObject(i);
            boolean open = f.optString("to").isEmpty() || Sim.time(f.optString("to")).isAfter(now);
            ev.add(o("title", "Inverter fault " + f.optString("code") + " (" + f.optString("name") + ")",
                "from", Sim.iso(Sim.time(f.optString("from"))), "to", open ? null : Sim.iso(Sim.time(f.optString("to"))),
                "open", open, "alert", true, "code", f.optString("code"), "meaning", f.optString("meaning")));
        }
        if (m.offlineSince != null && !m.offlineSince.isAfter(now))
            ev.add(o("title", "Stopped reporting", "from", Sim.iso(m.offlineSince), "open", true, "alert", true,
                "meaning", "The inverter stopped sending readings. It usually keeps making power; the Wi-Fi link has dropped."));
        for (LocalDateTime[] g : outages(m, since.toLocalDate()))
            ev.add(o("title", "Grid outage" + (m.battery ? ", the battery ran the home" : ""), "from", Sim.iso(g[0]),
                "to", g[1] == null ? null : Sim.iso(g[1]), "open", g[1] == null));
        JSONObject sh = shadeFinding(m);
        if (sh != null) {
            boolean gone = sh.optString("state").equals("gone");
            ev.add(o("title", "Afternoon output down (shading)", "from", sh.optString("from"), "open", !gone,
                "to", gone ? sh.optString("to") : null, "alert", true, "meaning", sh.optString("story")));
        }
        JSONArray extra = Sim.arr(s, "events");
        for (int i = 0; i < extra.length(); i++) if (extra.optJSONObject(i) != null) ev.add(extra.optJSONObject(i));
        ev.removeIf(e -> at(e).isBefore(since) && !e.optBoolean("open"));
        ev.sort((x, y) -> at(y).compareTo(at(x)));
        JSONArray out = new JSONArray();
        for (JSONObject e : ev) out.put(e);
        return out;
    }

    /** When an event began; an unreadable time counts as now. */
    static LocalDateTime at(JSONObject e) {
        try { return Sim.time(e.optString("from")); } catch (Exception x) { return Sim.now(); }
    }

    // ---- the page ------------------------------------------------------------------

    static JSONObject page(JSONObject s) throws Exception {
        Sim m = Sim.of(s);
        JSONObject st = status0(s);
        LocalDate today = Sim.today();
        JSONArray hist = history(s, m), told = new JSONArray();
        for (int i = 0; i < hist.length(); i++) {
            JSONObject h = hist.getJSONObject(i);
            if (!h.optBoolean("alert") || at(h).isBefore(Sim.now().minusDays(90))) continue;
            JSONObject explain = o("meaning", h.optString("meaning"));
            if (!h.optString("code").isEmpty())
                explain.put("codes", new JSONArray().put(o("code", h.optString("code"), "meaning", h.optString("meaning"))));
            told.put(o("title", h.optString("title"), "explain", explain));
        }
        JSONObject sys = o("key", s.optString("key"), "name", s.optString("name"), "address", s.optString("address"),
            "brand", s.optString("brand"), "kwp", m.kwp, "status", o("kind", st.get("look"), "text", st.get("text"), "sub", st.get("sub")),
            "at", st.optString("at"), "told", told, "inverters", s.opt("inverters"), "batteries", s.opt("batteries"),
            "panels", s.opt("panels"), "outOfArea", s.optBoolean("outOfArea"), "comm", s.optBoolean("comm"));
        JSONObject p = o("ok", true, "system", sys, "history", hist,
            "assets", s.optJSONArray("assets") == null ? new JSONArray() : s.optJSONArray("assets"),
            "assetSystems", assetSystems(s), "figures", figures(s, m), "warranty", warranty(s, m),
            "docs", s.opt("docs"), "maker", s.opt("maker"), "photos", s.opt("photos"), "plan", s.opt("plan"),
            "emails", s.opt("emails"),
            "reports", paid(s), "myenergy", paid(s), "loads", !s.optBoolean("comm"), "night", m.battery, "offgrid", m.battery,
            "trends", true, "tariff", m.grid, "comm", s.optBoolean("comm"));
        if (m.battery) {
            double fade = 0.02 * m.years(today), out = m.totals(m.install, today)[5];
            p.put("battHealth", o("soh", r(100 * (1 - fade), 1), "capNow", r(m.batKwh * (1 - fade), 1),
                "cycles", Math.round(out / m.batKwh), "fade", r(fade, 3)));
        }
        if (st.optString("look").equals("offline")) {
            JSONObject w = s.optJSONObject("wifi") == null ? new JSONObject() : new JSONObject(s.optJSONObject("wifi").toString());
            JSONObject inv = Sim.arr(s, "inverters").optJSONObject(0);
            w.put("brand", inv != null ? inv.optString("maker") : s.optString("brand"));
            p.put("wifi", w);
        }
        if (paid(s)) {
            LocalDate when = Sim.now().getHour() < 12 ? today : today.plusDays(1);
            double[] wx = m.weather(when);
            if (wx[1] == 3) p.put("storm", o("date", when.toString(), "forecast", "Storms are likely",
                "advice", m.battery ? "We’ll top the battery up before they arrive, so the home keeps going if the grid drops."
                    : "Without a battery the panels switch off with the grid; nothing needs doing."));
        }
        return p;
    }

    static JSONArray assetSystems(JSONObject s) throws Exception {
        JSONArray out = new JSONArray(), inv = Sim.arr(s, "inverters");
        for (int i = 0; i < inv.length(); i++) {
            JSONObject v = inv.optJSONObject(i);
            if (v != null && !v.optString("key").isEmpty()) out.put(o("key", v.optString("key"), "name", v.optString("label", v.optString("key"))));
        }
        return out;
    }

    static JSONObject figures(JSONObject s, Sim m) throws Exception {
        JSONObject p = plan(s);
        LocalDate today = Sim.today(), month = today.withDayOfMonth(1), year = today.withDayOfYear(1);
        double cost = 0;
        LocalDate first = null;
        JSONArray assets = Sim.arr(s, "assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject a = assets.optJSONObject(i);
            if (a == null) continue;
            if (!a.isNull("cost")) cost += a.optDouble("cost", 0);
            LocalDate d = parseDate(a.optString("installed"));
            if (d != null && (first == null || d.isBefore(first))) first = d;
        }
        if (first == null || first.isBefore(m.install)) first = m.install;
        double toDate = saved(m, p, first, today);
        JSONObject total = o("saved", r(toDate, 2));
        if (cost > 0) {
            total.put("cost", r(cost, 2));
            total.put("pct", r(100 * toDate / cost, 1));
            double lastYear = saved(m, p, today.minusDays(364), today);
            long days = Math.min(365, ChronoUnit.DAYS.between(m.install, today) + 1);
            double perDay = lastYear / Math.max(1, days);
            if (toDate < cost && perDay > 0) total.put("breakEven", today.plusDays((long) ((cost - toDate) / perDay)).toString().substring(0, 7));
        }
        double yearKwh = m.totals(year, today)[0];
        return o("month", o("label", "This month", "kwh", r(m.totals(month, today)[0], 1), "saved", r(saved(m, p, month, today), 2)),
            "year", o("label", "This year", "kwh", r(yearKwh, 1), "saved", r(saved(m, p, year, today), 2)),
            "toDate", total, "co2", o("year", r(yearKwh * 0.73 / 1000, 2)));
    }

    static JSONObject warranty(JSONObject s, Sim m) throws Exception {
        JSONObject w = s.optJSONObject("warranty");
        if (w == null) return null;
        JSONArray devs = new JSONArray(), src = Sim.arr(w, "devices");
        for (int i = 0; i < src.length(); i++) {
            JSONObject d = src.optJSONObject(i);
            if (d != null) devs.put(o("label", d.optString("label"), "years", d.optInt("years"),
                "end", m.install.plusYears(d.optInt("years")).toString()));
        }
        return o("install", m.install.toString(), "workmanshipEnd",
            w.has("workmanshipYears") ? m.install.plusYears(w.optInt("workmanshipYears")).toString() : null, "devices", devs);
    }

    // ---- energy --------------------------------------------------------------------------

    static JSONObject energy(JSONObject s, String range, String date) throws Exception {
        Sim m = Sim.of(s);
        LocalDate today = Sim.today();
        LocalDate d = date.isBlank() ? today : parseDate(date);
        if (d == null) return fail("That date isn’t right.");
        LocalDate from, to, prev, next;
        JSONArray rows = new JSONArray();
        switch (range) {
            case "day": from = to = d; prev = d.minusDays(1); next = d.plusDays(1); break;
            case "week": from = d.with(DayOfWeek.MONDAY); to = from.plusDays(6); prev = from.minusDays(7); next = from.plusDays(7); break;
            case "month": from = d.withDayOfMonth(1); to = from.plusMonths(1).minusDays(1); prev = from.minusMonths(1); next = from.plusMonths(1); break;
            case "year": from = d.withDayOfYear(1); to = from.plusYears(1).minusDays(1); prev = from.minusYears(1); next = from.plusYears(1); break;
            case "all": from = m.install; to = today; prev = next = null; break;
            default: return fail("Pick a day, week, month, year or all.");
        }
        JSONObject e = o("ok", true, "range", range, "date", d.toString(), "today", today.toString(),
            "from", from.toString(), "to", to.toString(), "since", m.install.toString(),
            "prev", prev == null ? "" : prev.toString(), "next", next == null ? "" : next.toString(),
            "has", o("load", true, "grid", m.grid, "battery", m.battery));
        if (range.equals("day")) {
            JSONArray slots = new JSONArray();
            int n = m.read(d);
            Sim.Day day = n > 0 ? m.day(d) : null;
            for (int q = 0; q < n; q++) {
                JSONArray a = new JSONArray();
                for (int f = 0; f < 6; f++) a.put(r(day.val(q, f), 3));
                a.put(m.battery ? (Object) r(day.val(q, 6), 1) : JSONObject.NULL);
                slots.put(a);
            }
            e.put("slots", slots);
        } else if (range.equals("week") || range.equals("month")) {
            for (LocalDate x = from; !x.isAfter(to); x = x.plusDays(1)) rows.put(row(x.toString(), m.totals(x)));
        } else if (range.equals("year")) {
            for (LocalDate x = from; !x.isAfter(to); x = x.plusMonths(1))
                rows.put(row(x.toString().substring(0, 7), m.totals(x, x.plusMonths(1).minusDays(1))));
        } else {
            for (int y = m.install.getYear(); y <= today.getYear(); y++)
                rows.put(row(String.valueOf(y), m.totals(LocalDate.of(y, 1, 1), LocalDate.of(y, 12, 31))));
        }
        if (!range.equals("day")) e.put("rows", rows);
        double[] t = m.totals(from, to);
        e.put("totals", o("p", r(t[0], 2), "l", r(t[1], 2), "i", r(t[2], 2), "x", r(t[3], 2), "c", r(t[4], 2), "d", r(t[5], 2)));
        JSONObject now = now(s, m);
        if (now != null) e.put("now", now);
        return e;
    }

    static JSONObject row(String date, double[] t) throws Exception {
        return o("date", date, "p", r(t[0], 2), "l", r(t[1], 2), "i", r(t[2], 2), "x", r(t[3], 2), "c", r(t[4], 2), "d", r(t[5], 2));
    }

    /** The latest reading as the live flow reads it: kW, grid positive when buying, battery positive when supplying. */
    static JSONObject now(JSONObject s, Sim m) throws Exception {
        Object[] last = m.latest();
        if (last == null || m.offlineSince != null && !m.offlineSince.isAfter(Sim.now())) return null;
        LocalDate d = (LocalDate) last[0];
        int q = (Integer) last[1];
        Sim.Day day = m.day(d);
        JSONObject n = o("solar", r(day.val(q, 0), 3), "home", r(day.val(q, 1), 3),
            "grid", m.grid ? (Object) r(day.val(q, 2) - day.val(q, 3), 3) : null,
            "battery", m.battery ? (Object) r(day.val(q, 5) - day.val(q, 4), 3) : null,
            "soc", m.battery ? (Object) r(day.val(q, 6), 1) : null,
            "gridOff", day.off[q] && m.grid, "at", Sim.iso(Sim.slotStart(d, q + 1)));
        JSONArray inv = Sim.arr(s, "inverters");
        if (inv.length() > 1) {
            double[] parts = m.parts(d, q, day);
            double sum = 0;
            for (double x : parts) sum += x;
            JSONArray pa = new JSONArray();
            for (int i = 0; i < parts.length; i++) {
                JSONObject v = inv.optJSONObject(i);
                double kw = sum > 0 ? day.val(q, 0) * parts[i] / sum : 0;
                pa.put(o("label", v == null ? "Part " + (i + 1) : v.optString("label", v.optString("model")), "kw", r(kw, 3)));
            }
            n.put("parts", pa);
        }
        return n;
    }

    // ---- big loads -------------------------------------------------------------------------

    static final String[][] KINDS = {
        {"ev", "EV charger"}, {"hotwater", "Hot water"}, {"pool", "Pool pump"}, {"aircon", "Air-conditioner"},
        {"oven", "Oven"}, {"dishwasher", "Dishwasher"}, {"dryer", "Clothes dryer"}, {"unsure", "Something big"}};

    static String kindLabel(String k) {
        for (String[] x : KINDS) if (x[0].equals(k)) return x[1];
        return "";
    }

    /** A kind's name inside a sentence: "the pool pump", but "the EV charger". */
    static String inText(String k) {
        String l = kindLabel(k);
        return l.length() > 1 && Character.isLowerCase(l.charAt(1)) ? l.toLowerCase(Locale.ENGLISH) : l;
    }

    static JSONArray kinds(String key) throws Exception {
        JSONArray a = new JSONArray();
        for (String[] x : KINDS) if (!x[0].equals("unsure")) a.put(o(key, x[0], "kind", x[0], "label", x[1]));
        return a;
    }

    /** The best guess at what a run is, from its power, length and time of day. */
    static String guess(double kw, int slots, int a) {
        double mins = slots * 15, h = a * 0.25;
        if (kw >= 4.5) return "ev";
        if (kw >= 2.8) return "hotwater";
        if (kw < 1.7 && mins >= 120) return "pool";
        if (mins >= 150) return "aircon";
        if (h >= 16 && h < 20 && mins <= 120) return "oven";
        if (h >= 19 || h < 2) return "dishwasher";
        if (mins <= 150) return "dryer";
        return "unsure";
    }

    /**
     * Runs found in a day's home load: a step up of 0.7 kW or more, ended by a similar step down, or else where the
     * load falls back near where it was. {a, b, kw}.
     */
    static List<double[]> detect(Sim m, LocalDate d) {
        List<double[]> out = new ArrayList<>();
        int n = m.read(d);
        if (n < 2) return out;
        Sim.Day day = m.day(d);
        List<double[]> ups = new ArrayList<>(), downs = new ArrayList<>();
        for (int q = 1; q < n; q++) {
            if (day.off[q] || day.off[q - 1]) continue;
            double dl = day.val(q, 1) - day.val(q - 1, 1);
            if (dl >= 0.7) ups.add(new double[]{q, dl});
            else if (dl <= -0.7) downs.add(new double[]{q, -dl});
        }
        boolean[] used = new boolean[downs.size()];
        for (double[] u : ups) {
            int a = (int) u[0], b = n;
            double level = day.val(a - 1, 1), kw = u[1];
            for (int q = a + 1; q < n && b == n; q++) if (day.val(q, 1) <= level + 0.3 * u[1]) b = q;
            for (int j = 0; j < downs.size(); j++) {
                double[] dn = downs.get(j);
                if (used[j] || dn[0] <= a || dn[0] > b || dn[1] < 0.75 * u[1] || dn[1] > 1.33 * u[1]) continue;
                used[j] = true; b = (int) dn[0]; kw = (u[1] + dn[1]) / 2;
                break;
            }
            out.add(new double[]{a, b, kw});
        }
        return out;
    }

    static boolean alike(double kw1, double len1, double kw2, double len2) {
        return Math.abs(kw1 - kw2) <= 0.2 * kw2 && Math.abs(len1 - len2) <= 0.5 * len2;
    }

    /** The loads sheet for one day: detected runs named from what was saved, the saved names, and the kinds. */
    static JSONObject loads(JSONObject s, String date) throws Exception {
        Sim m = Sim.of(s);
        LocalDate today = Sim.today(), d = date.isBlank() ? today : parseDate(date);
        JSONArray tags = Sim.arr(child(s, "saved"), "tags");
        JSONArray tagList = new JSONArray();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.getJSONObject(i);
            tagList.put(o("id", t.optString("id"), "label", t.optString("label")));
        }
        JSONObject res = o("date", d == null ? date : d.toString(), "kinds", kinds("id"), "tags", tagList);
        if (d == null) return res.put("why", "That date isn’t right.");
        if (d.isAfter(today)) return res.put("why", "That day hasn’t happened yet.");
        if (d.isBefore(m.install)) return res.put("why", "Your system started on " + day(m.install) + ".");
        if (m.read(d) == 0) return res.put("why", "There are no readings for that day.");
        JSONObject labels = saved(s, "loadLabels");
        List<double[]> runs = detect(m, d);
        List<double[]> before = new ArrayList<>();
        for (LocalDate x = d.minusDays(30); x.isBefore(d); x = x.plusDays(1)) before.addAll(detect(m, x));
        before.addAll(runs);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.getJSONObject(i);
            if (!t.optBoolean("marked") || !t.optString("date").equals(d.toString())) continue;
            int a = t.optInt("a"), b = t.optInt("b");
            runs.removeIf(x -> x[0] >= a && x[1] <= b);
            out.add(o("id", "m" + t.optString("id"), "label", t.optString("label"), "a", a, "b", b, "kw", r(t.optDouble("kw"), 2),
                "kwh", r(t.optDouble("kw") * (b - a) * 0.25, 2), "said", true, "kind", "tag", "like", 0));
        }
        for (double[] x : runs) {
            int a = (int) x[0], b = (int) x[1];
            String id = "L" + a, g = guess(x[2], b - a, a);
            int like = -1;
            for (double[] y : before) if (guess(y[2], (int) (y[1] - y[0]), (int) y[0]).equals(g) && alike(y[2], y[1] - y[0], x[2], b - a)) like++;
            JSONObject ld = o("id", id, "a", a, "b", b, "kw", r(x[2], 2), "kwh", r(x[2] * (b - a) * 0.25, 2), "like", Math.max(0, like));
            String said = labels.optString(d + "|" + id);
            JSONObject tag = null;
            for (int i = 0; i < tags.length() && tag == null; i++) {
                JSONObject t = tags.getJSONObject(i);
                if (t.optBoolean("marked")) continue;
                boolean mine = t.optString("date").equals(d.toString()) && t.optString("load").equals(id);
                if (mine || t.optBoolean("all") && t.optString("kind").equals(g) && alike(x[2], b - a, t.optDouble("kw"), t.optDouble("len"))) tag = t;
            }
            if (!said.isEmpty() && !said.equals("no")) ld.put("said", true).put("kind", said).put("label", kindLabel(said));
            else if (tag != null) ld.put("said", true).put("kind", "tag").put("label", tag.optString("label"));
            else if (said.equals("no") || g.equals("unsure")) ld.put("said", false).put("kind", "unsure").put("label", "Something big");
            else ld.put("said", false).put("kind", g).put("label", "Looks like the " + inText(g));
            out.add(ld);
        }
        out.sort((p1, p2) -> Integer.compare(p1.optInt("a"), p2.optInt("a")));
        JSONArray arr = new JSONArray();
        for (JSONObject x : out) arr.put(x);
        res.put("loads", arr);
        if (out.isEmpty()) res.put("why", "Nothing big ran that day" + (d.equals(today) ? " so far." : "."));
        return res;
    }

    private static JSONObject loadAct(JSONObject s, String action, JSONObject b) throws Exception {
        Sim m = Sim.of(s);
        LocalDate d = parseDate(b.optString("date"));
        if (d == null || d.isAfter(Sim.today()) || d.isBefore(m.install)) return fail("Pick a day with readings first.");
        JSONObject saved = child(s, "saved");
        JSONArray tags = Sim.arr(saved, "tags");
        saved.put("tags", tags);
        String name = b.optString("name").trim();
        if (name.length() > 40) name = name.substring(0, 40);
        double[] run = null;
        String id = b.optString("id");
        if (action.equals("load-tag") && id.startsWith("m")) {
            // A load marked by its times is renamed in its own saved mark.
            for (int i = 0; i < tags.length(); i++) {
                JSONObject t = tags.getJSONObject(i);
                if (!t.optBoolean("marked") || !("m" + t.optString("id")).equals(id)) continue;
                if (name.isEmpty()) return fail("Type a name for it.");
                String old = t.optString("label");
                t.put("label", name);
                return ok("Renamed “" + old + "” to “" + name + "”.", loads(s, d.toString()));
            }
        }
        if (action.equals("load-label") || action.equals("load-tag")) {
            for (double[] x : detect(m, d)) if (("L" + (int) x[0]).equals(id)) run = x;
            if (run == null) return fail("That load isn’t there any more.");
        }
        String msg;
        switch (action) {
            case "load-label": {
                String k = b.optString("kind");
                if (!k.equals("no") && (kindLabel(k).isEmpty() || k.equals("unsure"))) return fail("Pick one of the names.");
                saved(s, "loadLabels").put(d + "|" + id, k);
                msg = k.equals("no") ? "Got it, it wasn’t that." : "Saved: " + kindLabel(k) + ".";
                break;
            }
            case "load-tag": {
                if (name.isEmpty()) return fail("Type a name for it.");
                int len = (int) (run[1] - run[0]);
                String g = guess(run[2], len, (int) run[0]);
                boolean all = b.optBoolean("all");
                JSONObject t = o("id", "t" + (saved.optInt("nextTag", 1)), "label", name, "kw", r(run[2], 3), "len", len,
                    "kind", g, "all", all, "date", d.toString(), "load", id);
                saved.put("nextTag", saved.optInt("nextTag", 1) + 1);
                tags.put(t);
                saved(s, "loadLabels").remove(d + "|" + id);
                msg = all ? "Named it “" + name + "”, and the ones like it." : "Named it “" + name + "”.";
                break;
            }
            case "load-tag-edit": {
                int at = -1;
                for (int i = 0; i < tags.length(); i++) if (tags.getJSONObject(i).optString("id").equals(b.optString("tag"))) at = i;
                if (at < 0) return fail("That name has already gone.");
                String old = tags.getJSONObject(at).optString("label");
                if (b.optBoolean("remove")) { tags.remove(at); msg = "Tidied away “" + old + "”."; }
                else if (name.isEmpty()) return fail("Type a name for it.");
                else { tags.getJSONObject(at).put("label", name); msg = "Renamed “" + old + "” to “" + name + "”."; }
                break;
            }
            default: {
                int a = b.optInt("a", -1), e = b.optInt("b", -1);
                if (name.isEmpty()) return fail("Type a name for it.");
                if (a < 0 || e > Sim.N || e <= a) return fail("The end needs to be later than the start.");
                if (e > m.read(d)) return fail("That time hasn’t been read yet.");
                Sim.Day day = m.day(d);
                double level = Math.min(day.val(Math.max(0, a - 1), 1), day.val(Math.min(Sim.N - 1, e), 1)), sum = 0;
                if (a == 0 || e >= m.read(d)) level = a == 0 ? day.val(Math.min(e, Sim.N - 1), 1) : day.val(a - 1, 1);
                for (int q = a; q < e; q++) sum += day.val(q, 1) - level;
                double kw = sum / (e - a);
                if (kw < 0.2) return fail("Nothing stood out between " + clock(a) + " and " + clock(e) + ".");
                tags.put(o("id", "t" + saved.optInt("nextTag", 1), "label", name, "kw", r(kw, 3), "len", e - a,
                    "kind", "tag", "all", false, "marked", true, "date", d.toString(), "a", a, "b", e));
                saved.put("nextTag", saved.optInt("nextTag", 1) + 1);
                msg = "Marked “" + name + "”, " + clock(a) + " to " + clock(e) + ", about " + String.format(Locale.US, "%.1f", kw) + " kW.";
            }
        }
        return ok(msg, loads(s, d.toString()));
    }

    // ---- bill -------------------------------------------------------------------------------

    static JSONObject bill(JSONObject s) throws Exception {
        Sim m = Sim.of(s);
        LocalDate today = Sim.today();
        JSONObject set = s.optJSONObject("bill");
        String every = set != null && set.optString("every").equals("quarter") ? "quarter" : "month";
        LocalDate start = set == null ? null : parseDate(set.optString("start"));
        if (start == null) start = m.install;
        int step = every.equals("quarter") ? 3 : 1;
        long k = Math.max(0, ChronoUnit.MONTHS.between(YearMonth.from(start), YearMonth.from(today)) / step);
        LocalDate from = start.plusMonths(k * step);
        while (from.isAfter(today)) from = from.minusMonths(step);
        while (!from.plusMonths(step).isAfter(today)) from = from.plusMonths(step);
        LocalDate to = from.plusMonths(step).minusDays(1);
        JSONObject p = plan(s);
        Map<String, double[]> bands = new LinkedHashMap<>();
        double[] c = cost(m, p, from, today, bands);
        int days = (int) ChronoUnit.DAYS.between(from, to) + 1, gone = (int) ChronoUnit.DAYS.between(from, today) + 1;
        double elapsed = ChronoUnit.DAYS.between(from.isBefore(m.install) ? m.install : from, today) + m.read(today) / 96.0;
        JSONObject b = o("every", every, "start", start.toString(), "from", from.toString(), "to", to.toString(),
            "days", days, "daysGone", gone, "plan", o("id", p.optString("id"), "name", p.optString("name")));
        JSONObject t = s.optJSONObject("tariff");
        JSONObject plans = new JSONObject();
        for (java.util.Iterator<String> it = PLANS.getJSONObject("plans").keys(); it.hasNext(); ) {
            String net = it.next();
            JSONArray src = PLANS.getJSONObject("plans").getJSONArray(net), list = new JSONArray();
            for (int i = 0; i < src.length(); i++) list.put(o("id", src.getJSONObject(i).optString("id"), "name", src.getJSONObject(i).optString("name")));
            plans.put(net, list);
        }
        b.put("pick", o("nets", PLANS.getJSONArray("nets"), "plans", plans, "net", t == null ? "" : t.optString("net"),
            "tid", p.optString("id")));
        if (elapsed < 0.25 || c[4] == 0) {
            return b.put("state", "pending").put("message", "This bill started today. Figures show once there are readings.");
        }
        double sofar = c[0] + c[1] + c[2] - c[3];
        double projected = c[0] / c[4] * days + (c[1] + c[2] - c[3]) / elapsed * days;
        JSONObject parts = o("supply", r(c[0], 2), "usage", r(c[1], 2), "feed", r(-c[3], 2));
        if (p.has("demand")) parts.put("demand", r(c[2], 2));
        JSONArray bl = new JSONArray();
        for (Map.Entry<String, double[]> e : bands.entrySet())
            bl.put(o("name", BAND_NAMES.get(e.getKey()), "kwh", r(e.getValue()[0], 1), "cost", r(e.getValue()[1], 2)));
        return b.put("state", "ok").put("sofar", r(sofar, 2)).put("projected", r(projected, 2)).put("parts", parts)
            .put("breakdown", o("bands", bl));
    }

    private static JSONObject billSet(JSONObject s, JSONObject b) throws Exception {
        if (b.has("tid")) {
            String net = b.optString("net"), tid = b.optString("tid");
            if (net.isEmpty()) net = plan(s).optString("id").startsWith("er-") ? "ergon" : "energex";
            JSONArray list = PLANS.getJSONObject("plans").optJSONArray(net);
            if (list == null) return fail("Pick your network first.");
            for (int i = 0; i < list.length(); i++) {
                if (!list.getJSONObject(i).optString("id").equals(tid)) continue;
                s.put("tariff", o("net", net, "tid", tid));
                return ok("Saved. Your bill now uses " + list.getJSONObject(i).optString("name") + ".", bill(s));
            }
            return fail("That plan isn’t on that network.");
        }
        String every = b.optString("every");
        if (!every.equals("month") && !every.equals("quarter")) return fail("Pick monthly or quarterly.");
        LocalDate start = parseDate(b.optString("start").trim());
        if (start == null || !b.optString("start").trim().matches("\\d{4}-\\d{2}-\\d{2}")) return fail("Use a start date like 2025-03-14.");
        if (start.isAfter(Sim.today())) return fail("The start date can’t be in the future.");
        s.put("bill", o("every", every, "start", start.toString()));
        return ok("Saved. Bills run " + (every.equals("month") ? "monthly" : "quarterly") + " from " + dshort(start) + ".", bill(s));
    }

    // ---- my energy ----------------------------------------------------------------------------

    static LocalDate[] window(String range, LocalDate d) {
        int span = switch (range) { case "week" -> 7; case "month" -> 30; case "year" -> 365; default -> 1; };
        return new LocalDate[]{d.minusDays(span - 1), d};
    }

    /** Appliance profiles over a window: runs grouped by what they look like. {pid -> [runs], with run = {a, b, kw, epochDay}}. */
    static Map<String, List<double[]>> profiles(Sim m, LocalDate from, LocalDate to) {
        Map<String, List<double[]>> g = new LinkedHashMap<>();
        if (from.isBefore(m.install)) from = m.install;
        for (LocalDate d = from; !d.isAfter(to) && !d.isAfter(Sim.today()); d = d.plusDays(1))
            for (double[] x : detect(m, d)) {
                String k = guess(x[2], (int) (x[1] - x[0]), (int) x[0]);
                g.computeIfAbsent("p-" + k, z -> new ArrayList<>()).add(new double[]{x[0], x[1], x[2], d.toEpochDay()});
            }
        return g;
    }

    static JSONObject myEnergy(JSONObject s, String range, String date) throws Exception {
        Sim m = Sim.of(s);
        LocalDate today = Sim.today(), d = date.isBlank() ? today : parseDate(date);
        if (d == null) d = today;
        JSONObject res = o("date", d.toString(), "range", range, "kinds", kinds("kind"));
        long learnt = ChronoUnit.DAYS.between(m.install, today);
        if (learnt < 7) return res.put("state", "learn").put("learnt", Math.max(0, learnt))
            .put("why", "We learn your home’s rhythm from its first week of readings.");
        LocalDate[] w = window(range, d);
        double[] t = m.totals(w[0], w[1]);
        List<Double> all = new ArrayList<>();
        double[] prof = new double[Sim.N];
        int[] cnt = new int[Sim.N];
        each(m, w[0], w[1], (x, q, day) -> { all.add(day.val(q, 1)); prof[q] += day.val(q, 1); cnt[q]++; });
        if (all.isEmpty()) return res.put("state", "none").put("why", "There are no readings for that time.");
        all.sort(null);
        double base = all.get(all.size() / 10);
        JSONObject labels = saved(s, "meLabels");
        JSONArray dismissed = Sim.arr(child(s, "saved"), "meDismissed");
        JSONArray apps = new JSONArray(), alerts = new JSONArray();
        JSONObject top = null;
        long w0 = w[0].toEpochDay(), recent = d.minusDays(13).toEpochDay();
        LocalDate from = w[0].isBefore(d.minusDays(59)) ? w[0] : d.minusDays(59);
        for (Map.Entry<String, List<double[]>> e : profiles(m, from, d).entrySet()) {
            String pid = e.getKey(), g = pid.substring(2);
            List<double[]> rs = e.getValue(), late = new ArrayList<>(), early = new ArrayList<>();
            double kw = median(rs, 2), len = median(rs, -1), kwh = 0;
            java.util.Set<Long> days = new java.util.TreeSet<>();
            double[] odd = null;
            for (double[] x : rs) {
                if (x[3] >= w0) { days.add((long) x[3]); kwh += x[2] * (x[1] - x[0]) * 0.25; }
                (x[3] >= recent ? late : early).add(x);
                if (x[3] >= recent && x[2] > 1.25 * kw) odd = x;
            }
            JSONObject lab = labels.optJSONObject(pid);
            String kind = lab == null ? g : lab.optString("kind");
            boolean said = lab != null && !kind.equals("no");
            if (kind.equals("no")) kind = "unsure";
            String label = lab != null && kind.equals("tag") ? lab.optString("name")
                : said ? kindLabel(kind) : g.equals("unsure") ? "Something big" : "Probably the " + inText(g);
            String health = "ok", alert = "";
            if (rs.size() < 3) health = "learning";
            else if (odd != null) {
                health = "note";
                LocalDate on = LocalDate.ofEpochDay((long) odd[3]);
                alert = String.format(Locale.US, "Drew %.1f kW on %s; it usually draws %.1f kW.", odd[2], dshort(on), kw);
                String id = "al-" + pid + "-" + (long) odd[3];
                boolean gone = false;
                for (int i = 0; i < dismissed.length(); i++) gone |= dismissed.optString(i).equals(id);
                alerts.put(o("id", id, "title", (said ? label : kindLabel(g)) + " isn’t running as usual", "text", alert, "state", gone ? "dismissed" : "open"));
            } else if (late.size() >= 3 && early.size() >= 3 && Math.abs(median(late, 2) / median(early, 2) - 1) > 0.15) health = "changed";
            apps.put(o("pid", pid, "label", label, "kind", kind, "said", said, "health", health, "alert", alert,
                "kw", r(kw, 2), "h", r(len * 0.25, 2), "days", days.size(), "kwh", r(kwh, 1)));
            if (kwh > 0 && (top == null || kwh > top.optDouble("kwh"))) top = o("label", label, "kwh", r(kwh, 1));
        }
        long n = Math.max(1, ChronoUnit.DAYS.between(w[0].isBefore(m.install) ? m.install : w[0], w[1]) + 1);
        JSONObject kpi = o("home", r(t[1], 1), "perDay", range.equals("day") ? null : r(t[1] / n, 1), "baseKw", r(base, 2),
            "solarShare", t[1] > 0 ? r(100 * (t[1] - t[2]) / t[1], 1) : null, "top", top);
        int bed = -1, wake = -1;
        for (int q = 80; q < Sim.N && bed < 0; q++) if (cnt[q] > 0 && prof[q] / cnt[q] < base + 0.25) bed = q;
        for (int q = 16; q < 48 && wake < 0; q++) if (cnt[q] > 0 && prof[q] / cnt[q] > base + 0.3) wake = q;
        return res.put("state", "ok").put("kpi", kpi).put("apps", apps).put("alerts", alerts)
            .put("rhythm", bed < 0 || wake < 0 ? null : o("bed", clock(bed), "wake", clock(wake)));
    }

    /** The median of field f of the runs (f = -1: their length in slots). */
    static double median(List<double[]> rs, int f) {
        double[] v = new double[rs.size()];
        for (int i = 0; i < v.length; i++) v[i] = f < 0 ? rs.get(i)[1] - rs.get(i)[0] : rs.get(i)[f];
        Arrays.sort(v);
        return v.length == 0 ? 0 : v[v.length / 2];
    }

    private static JSONObject meAct(JSONObject s, String action, JSONObject b) throws Exception {
        if (action.equals("me-dismiss")) {
            String id = b.optString("id");
            if (id.isEmpty()) return fail("That alert has already gone.");
            JSONObject saved = child(s, "saved");
            JSONArray d = Sim.arr(saved, "meDismissed");
            saved.put("meDismissed", d.put(id));
            return ok("Done. We won’t raise that one again.", null);
        }
        String pid = b.optString("pid"), kind = b.optString("kind"), name = b.optString("name").trim();
        if (!pid.startsWith("p-")) return fail("That appliance isn’t there any more.");
        if (kind.equals("tag") && name.isEmpty()) return fail("Type a name for it.");
        if (!kind.equals("tag") && !kind.equals("no") && (kindLabel(kind).isEmpty() || kind.equals("unsure"))) return fail("Pick one of the names.");
        saved(s, "meLabels").put(pid, o("kind", kind, "name", name.length() > 40 ? name.substring(0, 40) : name));
        return ok(kind.equals("no") ? "Got it. We’ll keep guessing." : "Saved: " + (kind.equals("tag") ? name : kindLabel(kind)) + ".", null);
    }

    // ---- battery tonight, off the grid ----------------------------------------------------------

    /** {kWh stored now, capacity now, reserve, typical use from now to 7 am, expected charge still to come today}. */
    static double[] tonight(Sim m) {
        LocalDateTime now = Sim.now();
        LocalDate today = now.toLocalDate();
        Object[] last = m.latest();
        double cap = m.batKwh * (1 - 0.02 * m.years(today));
        double soc = last == null ? 0 : m.day((LocalDate) last[0]).val((Integer) last[1], 6);
        int q0 = now.getHour() * 4 + now.getMinute() / 15;
        double use = 0;
        int nights = 0;
        for (int back = 1; back <= 7; back++) {
            LocalDate d = today.minusDays(back);
            if (d.isBefore(m.install)) break;
            nights++;
            use += q0 >= 28 ? netUse(m, d, Math.max(q0, 68), Sim.N) + netUse(m, d.plusDays(1), 0, 28) : netUse(m, d, q0, 28);
        }
        double need = nights == 0 ? 0 : use / nights;
        double charge = 0;
        if (q0 >= 28 && q0 < 68) {
            Sim.Day day = m.day(today);
            for (int q = q0; q < 68; q++) {
                double sol = m.kwp * Sim.clear(today, q) * day.weather * Sim.DERATE, home = 0;
                for (int back = 1; back <= 7; back++) {
                    LocalDate d = today.minusDays(back);
                    if (m.read(d) > q) home += m.day(d).val(q, 1) / 7;
                }
                charge += Math.max(0, Math.min(sol - home, m.batKw)) * 0.25;
            }
        }
        return new double[]{cap * soc / 100, cap, 0.1 * cap, need, charge};
    }

    /** kWh the home needed beyond its own solar over slots [a, b) of day d. */
    static double netUse(Sim m, LocalDate d, int a, int b) {
        int n = Math.min(b, m.read(d));
        if (n <= a) return 0;
        Sim.Day day = m.day(d);
        double v = 0;
        for (int q = a; q < n; q++) v += Math.max(0, day.val(q, 1) - day.val(q, 0)) * 0.25;
        return v;
    }

    /** The night and off-grid sheets' answer when there's no battery, or no recent reading to go on; else null. */
    static JSONObject noBattery(Sim m) throws Exception {
        if (!m.battery) return o("state", "no_battery", "items", new JSONArray().put(o("text", "There’s no battery on this system.")));
        if (m.offlineSince != null && !m.offlineSince.isAfter(Sim.now())) return o("state", "not_reporting", "items",
            new JSONArray().put(o("text", "We haven’t heard from the system since " + when(m.offlineSince) + ", so we can’t tell.")));
        return null;
    }

    static JSONObject night(JSONObject s) throws Exception {
        Sim m = Sim.of(s);
        if (noBattery(m) != null) return noBattery(m);
        double[] t = tonight(m);
        double atDusk = Math.min(t[1], t[0] + t[4]), end = Math.max(t[2], atDusk - t[3]);
        double buy = Math.max(0, t[3] - (atDusk - t[2]));
        JSONArray items = new JSONArray();
        boolean dawn = Sim.now().getHour() < 7 || Sim.now().getHour() >= 17;
        items.put(o("text", "Lately your home uses about " + kwh(t[3]) + (dawn ? " from now until 7 am." : " between evening and 7 am.")));
        items.put(o("text", "The battery holds about " + kwh(t[0]) + " now, of " + kwh(t[1]) + "."));
        if (t[4] > 0.1) items.put(o("text", "Today’s sun should add about " + kwh(Math.min(t[4], t[1] - t[0])) + " before evening."));
        items.put(o("text", buy > 0.1 ? "Expect to buy about " + kwh(buy) + " from the grid before the sun is up."
            : "It should carry the home until morning with " + kwh(atDusk - t[3] - t[2]) + " to spare."));
        return o("state", buy > 0.1 ? "runs_short" : "will_last", "soc_now", r(100 * t[0] / t[1], 1),
            "soc_end_est", r(100 * end / t[1], 1), "items", items);
    }

    static JSONObject offgrid(JSONObject s) throws Exception {
        Sim m = Sim.of(s);
        if (noBattery(m) != null) return noBattery(m);
        double[] t = tonight(m);
        double usable = Math.max(0, t[0] - t[2]);
        double avgKw = Math.max(0.2, m.totals(Sim.today().minusDays(7), Sim.today().minusDays(1))[1] / (7 * 24));
        boolean hold = usable + t[4] >= t[3];
        JSONArray items = new JSONArray();
        items.put(o("text", "If the grid went down now, the battery could run the home for about "
            + String.format(Locale.US, "%.1f", usable / avgKw) + " hours at its usual rate."));
        items.put(o("text", "The last " + kwh(t[2]) + " is kept back for outages."));
        List<LocalDateTime[]> outs = outages(m, Sim.today().minusDays(365));
        if (!outs.isEmpty()) {
            LocalDateTime[] g = outs.get(outs.size() - 1);
            items.put(o("text", "The last grid outage was " + when(g[0]) + (g[1] == null ? " and it’s still going." : ", for "
                + Math.max(1, ChronoUnit.MINUTES.between(g[0], g[1])) + " minutes. The battery carried the home.")));
        }
        return o("state", hold ? "ready" : "not_ready", "battery", o("usable_kwh", r(usable, 1), "reserve_kwh", r(t[2], 1),
            "can_hold_to_day", hold ? "y" : "n"), "items", items);
    }

    // ---- tariff check, trends, insights ---------------------------------------------------------

    static JSONObject tariffCheck(JSONObject s) throws Exception {
        Sim m = Sim.of(s);
        LocalDate to = Sim.today().minusDays(1), from = to.minusDays(364);
        if (from.isBefore(m.install)) from = m.install;
        long days = ChronoUnit.DAYS.between(from, to) + 1;
        if (days < 7) return o("state", "not_enough_readings_yet", "best", "Too early to say");
        JSONObject res = o("state", "based_on_the_last_" + days + "_days");
        JSONObject cur = plan(s), flat = plan(o("tariff", o("net", cur.optString("id").startsWith("er-") ? "ergon" : "energex")));
        String best = "";
        double bestCost = Double.MAX_VALUE;
        Object[][] tiles = {{"amber", PLANS.getJSONObject("check").getJSONObject("amber")},
            {"sre", PLANS.getJSONObject("check").getJSONObject("sre")}, {"flat", flat}, {"yours", cur}};
        for (Object[] tile : tiles) {
            JSONObject p = (JSONObject) tile[1];
            double[] c = cost(m, p, from, to, null);
            double year = (c[0] + c[1] + c[2] - c[3]) / days * 365;
            String label = p.optString("label", p.optString("name"));
            res.put((String) tile[0], o("label", label, "year", o("total", r(year, 2), "bought", r(c[1] / days * 365, 2),
                "credits", r(c[3] / days * 365, 2))));
            if (year < bestCost) { bestCost = year; best = label; }
        }
        return res.put("best", best);
    }

    static JSONObject trends(JSONObject s) throws Exception {
        Sim m = Sim.of(s);
        JSONArray f = new JSONArray();
        JSONObject sh = shadeFinding(m);
        if (sh != null) {
            JSONObject st = saved(s, "trend").optJSONObject(sh.optString("id"));
            if (st != null && !st.optString("cause").isEmpty()) sh.put("cause", o("cause", st.optString("cause"), "label", CAUSES.get(st.optString("cause"))));
            f.put(sh);
        }
        if (ChronoUnit.DAYS.between(m.install, Sim.today()) < 21 && f.length() == 0)
            return o("state", "learn", "why", "We need a few sunny weeks of readings first.", "findings", f);
        return o("state", f.length() == 0 ? "ok" : "found", "why", "", "findings", f);
    }

    static final Map<String, String> CAUSES = Map.of("tree", "a tree", "building", "a building", "antenna", "an antenna", "unsure", "not sure yet");

    private static JSONObject trendAct(JSONObject s, String action, JSONObject b) throws Exception {
        Sim m = Sim.of(s);
        JSONObject sh = shadeFinding(m);
        String id = b.optString("id");
        if (sh == null || !sh.optString("id").equals(id)) return fail("That change has already gone.");
        JSONObject st = child(saved(s, "trend"), id);
        if (action.equals("trend-cause")) {
            String c = b.optString("cause");
            if (!CAUSES.containsKey(c)) return fail("Pick one of the causes.");
            st.put("cause", c);
            return ok(c.equals("unsure") ? "Thanks. We’ll keep watching it." : "Thanks. We’ve noted it’s " + CAUSES.get(c) + ".", trends(s));
        }
        if (sh.optString("state").equals("gone")) return fail("It’s already back to normal.");
        st.put("fixed", Sim.now().toString());
        return ok("Good news. We’ll check the next sunny afternoons and tell you if it’s back to normal.", trends(s));
    }

    static JSONObject insights(JSONObject s) throws Exception {
        Sim m = Sim.of(s);
        LocalDate to = Sim.today(), from = to.minusDays(29);
        JSONObject p = plan(s);
        JSONArray f = new JSONArray();
        for (Map.Entry<String, List<double[]>> e : profiles(m, from, to).entrySet()) {
            String g = e.getKey().substring(2);
            List<double[]> rs = e.getValue();
            if (rs.size() < 3 || !List.of("pool", "dryer", "dishwasher", "hotwater", "ev").contains(g)) continue;
            double home = 0, imp = 0, start = 0;
            for (double[] x : rs) {
                Sim.Day day = m.day(LocalDate.ofEpochDay((long) x[3]));
                for (int q = (int) x[0]; q < x[1]; q++) { home += day.val(q, 1); imp += day.val(q, 2); }
                start += x[0];
            }
            double share = home > 0 ? imp / home : 0;
            if (share < 0.5) continue;
            String label = inText(g);
            f.put(o("headline", "Your " + label + " mostly runs on bought power",
                "detail", "It ran " + rs.size() + " times in the last 30 days, usually around " + clock((int) Math.round(start / rs.size()))
                    + ", and about " + Math.round(share * 100) + "% of the power then came from the grid.",
                "recommendation", "Start it between 10 am and 2 pm, when the panels can cover it."));
        }
        double[] t = m.totals(from, to);
        if (t[3] > 1) {
            double feed = p.optDouble("feed"), avgRate = t[2] > 0 ? cost(m, p, from, to, null)[1] / t[2] : p.optDouble("rate", 0.3);
            f.put(o("headline", "You sent " + kwh(t[3]) + " to the grid in 30 days",
                "detail", "That earned " + money(t[3] * feed) + ". Used at home instead, it would have saved about " + money(t[3] * avgRate) + ".",
                "recommendation", m.battery ? "Run the dishwasher and washing in daylight so the battery is left for the evening."
                    : "Run the dishwasher, dryer and hot water in the middle of the day."));
        }
        List<Double> all = new ArrayList<>();
        each(m, from, to, (d, q, day) -> all.add(day.val(q, 1)));
        if (!all.isEmpty()) {
            all.sort(null);
            double base = all.get(all.size() / 10);
            f.put(o("headline", "Your home never uses less than " + String.format(Locale.US, "%.2f", base) + " kW",
                "detail", "That’s about " + kwh(base * 24 * 365) + " and " + money(base * 24 * 365 * p.optDouble("rate", p.optDouble("off", 0.25)) * 0.6)
                    + " a year before anything is switched on.",
                "recommendation", "Walk around at night: standby gear, a second fridge and pool heaters add up."));
        }
        return o("findings", f);
    }

    // ---- site performance, history -----------------------------------------------------------

    /** {solar kWh, potential kWh (irradiance × kWp), daylight slots, available slots} over a period. */
    static double[] perfSums(Sim m, LocalDate from, LocalDate to, int part) {
        double[] v = new double[4];
        double[] sh = m.shares();
        LocalDate today = Sim.today();
        if (from.isBefore(m.install)) from = m.install;
        LocalDateTime now = Sim.now();
        for (LocalDate d = from; !d.isAfter(to) && !d.isAfter(today); d = d.plusDays(1)) {
            Sim.Day day = m.day(d);
            int n = m.read(d), gone = d.equals(today) ? now.getHour() * 4 + now.getMinute() / 15 : Sim.N;
            for (int q = 0; q < gone; q++) {
                if (day.irr[q] < 0.02 * m.kwp) continue;
                v[2]++;
                boolean up = q < n && !day.fault[q] && !(day.off[q] && !m.battery);
                if (up) v[3]++;
                if (q >= n) continue;
                if (part < 0) { v[0] += day.val(q, 0) * 0.25; v[1] += day.irr[q] * 0.25; }
                else { v[0] += m.parts(d, q, day)[part] * 0.25; v[1] += day.irr[q] * sh[part] * 0.25; }
            }
        }
        return v;
    }

    static JSONObject perf(JSONObject s) throws Exception {
        Sim m = Sim.of(s);
        LocalDate today = Sim.today(), month = today.withDayOfMonth(1);
        double[] mo = perfSums(m, month, today, -1), last = perfSums(m, today.minusDays(29), today, -1);
        JSONArray months = new JSONArray();
        for (YearMonth ym = YearMonth.from(m.install); ym.isBefore(YearMonth.from(today)); ym = ym.plusMonths(1)) months.put(ym.toString());
        JSONArray invs = new JSONArray(), src = Sim.arr(s, "inverters");
        for (int i = 0; i < Math.max(1, src.length()); i++) {
            JSONObject v = src.optJSONObject(i);
            double[] pv = perfSums(m, today.minusDays(29), today, i);
            invs.put(o("kind", v == null ? "Inverter" : v.optString("label", "Inverter"), "model",
                v == null ? "" : (v.optString("maker") + " " + v.optString("model")).trim(), "pr", pv[1] > 0 ? r(100 * pv[0] / pv[1], 1) : null));
        }
        JSONArray tasks = new JSONArray(), ts = Sim.arr(s, "tasks");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.optJSONObject(i);
            LocalDate lastDone = t == null ? null : parseDate(t.optString("last"));
            if (t == null) continue;
            tasks.put(o("label", t.optString("label"), "last", lastDone == null ? "" : day(lastDone),
                "due", lastDone == null ? "" : day(lastDone.plusMonths(t.optInt("everyMonths", 12)))));
        }
        return o("ok", true, "months", months,
            "month", o("kwh", r(mo[0], 1), "yield", r(mo[0] / m.kwp, 2), "pr", mo[1] > 0 ? r(mo[0] / mo[1], 3) : null,
                "avail", mo[2] > 0 ? r(mo[3] / mo[2], 3) : null),
            "tasks", tasks, "pr", last[1] > 0 ? r(100 * last[0] / last[1], 1) : null,
            "availability", last[2] > 0 ? r(100 * last[3] / last[2], 1) : null,
            "specific_yield_wh_kwp", r(last[0] * 1000 / m.kwp / 30, 0), "inverters", invs);
    }

    static JSONObject history(JSONObject s, String month, String year) throws Exception {
        Sim m = Sim.of(s);
        LocalDate today = Sim.today();
        int mo, y;
        try {
            mo = month.isBlank() ? today.getMonthValue() : Integer.parseInt(month);
            y = year.isBlank() ? today.getYear() : Integer.parseInt(year);
            if (mo < 1 || mo > 12) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            return fail("Pick a month and year.");
        }
        JSONArray days = new JSONArray();
        LocalDate from = LocalDate.of(y, mo, 1);
        for (LocalDate d = from; d.getMonthValue() == mo && !d.isAfter(today); d = d.plusDays(1))
            if (!d.isBefore(m.install)) days.put(o("day", d.format(DateTimeFormatter.ofPattern("EEE d", Locale.ENGLISH)), "date", d.toString(),
                "kwh", r(m.totals(d)[0], 2)));
        return o("ok", true, "month", mo, "year", y, "source", "readings", "days", days);
    }

    // ---- PDFs ---------------------------------------------------------------------------------------

    static LocalDate[] period(String key, LocalDate t) {
        LocalDate m1 = t.withDayOfMonth(1), q1 = LocalDate.of(t.getYear(), (t.getMonthValue() - 1) / 3 * 3 + 1, 1);
        LocalDate fy = LocalDate.of(t.getMonthValue() >= 7 ? t.getYear() : t.getYear() - 1, 7, 1);
        return switch (key) {
            case "last-month" -> new LocalDate[]{m1.minusMonths(1), m1.minusDays(1)};
            case "this-month" -> new LocalDate[]{m1, t};
            case "last-quarter" -> new LocalDate[]{q1.minusMonths(3), q1.minusDays(1)};
            case "this-year" -> new LocalDate[]{t.withDayOfYear(1), t};
            case "last-year" -> new LocalDate[]{t.withDayOfYear(1).minusYears(1), t.withDayOfYear(1).minusDays(1)};
            case "fy" -> new LocalDate[]{fy, t};
            case "last-fy" -> new LocalDate[]{fy.minusYears(1), fy.minusDays(1)};
            case "12-months" -> new LocalDate[]{t.minusDays(364), t};
            case "install" -> new LocalDate[]{null, t};
            default -> null;
        };
    }

    /** The report PDF, or null with the reason in why[0]. */
    static byte[] report(JSONObject s, String key, String[] why) throws Exception {
        Sim m = Sim.of(s);
        LocalDate today = Sim.today();
        LocalDate[] pr = period(key, today);
        String no = null;
        if (!paid(s)) no = "Reports are part of the monitoring upgrade.";
        else if (pr == null) no = "Pick one of the report periods.";
        else if (pr[1].isBefore(m.install)) no = "Your system wasn’t running then.";
        if (no != null) { if (why != null) why[0] = no; return null; }
        LocalDate from = pr[0] == null || pr[0].isBefore(m.install) ? m.install : pr[0], to = pr[1];
        double[] t = m.totals(from, to);
        JSONObject p = plan(s);
        double sv = saved(m, p, from, to);
        List<String> lines = new ArrayList<>(List.of(s.optString("address"),
            day(from) + " to " + day(to) + " (" + (ChronoUnit.DAYS.between(from, to) + 1) + " days)", "",
            "Solar made: " + kwh(t[0]), "Home used: " + kwh(t[1]), "Bought from the grid: " + kwh(t[2]),
            "Sent to the grid: " + kwh(t[3])));
        if (m.battery) lines.add("Battery: " + kwh(t[4]) + " in, " + kwh(t[5]) + " out");
        lines.add("Powered by the sun: " + (t[1] > 0 ? Math.round(100 * (t[1] - t[2]) / t[1]) : 0) + "% of what the home used");
        lines.add("Saved: " + money(sv) + " on " + p.optString("name"));
        lines.add("Carbon avoided: " + String.format(Locale.US, "%.2f", t[0] * 0.73 / 1000) + " t");
        lines.add("");
        List<String> labels = new ArrayList<>();
        List<Double> vals = new ArrayList<>();
        boolean daily = ChronoUnit.DAYS.between(from, to) <= 62;
        lines.add(daily ? "Solar made each day (kWh):" : "Solar made each month (kWh):");
        for (LocalDate d = daily ? from : from.withDayOfMonth(1); !d.isAfter(to); d = daily ? d.plusDays(1) : d.plusMonths(1)) {
            labels.add(daily ? String.valueOf(d.getDayOfMonth()) : d.format(DateTimeFormatter.ofPattern("MMM yy", Locale.ENGLISH)));
            vals.add(daily ? m.totals(d)[0] : m.totals(d, d.plusMonths(1).minusDays(1))[0]);
        }
        return Pdf.chart("Solar report: " + s.optString("name"), lines, labels, vals.stream().mapToDouble(Double::doubleValue).toArray());
    }

    /** The month's O&M report PDF, or null with the reason in why[0]. */
    static byte[] commReport(JSONObject s, String ym, String[] why) throws Exception {
        Sim m = Sim.of(s);
        YearMonth month = null;
        try { month = YearMonth.parse(ym); } catch (Exception ignored) { }
        String no = null;
        if (!s.optBoolean("comm")) no = "O&M reports are for commercial sites.";
        else if (month == null) no = "Pick a month.";
        else if (month.isBefore(YearMonth.from(m.install)) || month.isAfter(YearMonth.from(Sim.today()))) no = "There are no readings for that month.";
        if (no != null) { if (why != null) why[0] = no; return null; }
        LocalDate from = month.atDay(1), to = month.atEndOfMonth();
        double[] t = m.totals(from, to), pf = perfSums(m, from, to, -1);
        List<String> lines = new ArrayList<>(List.of(s.optString("address"), month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)), "",
            "Energy: " + kwh(t[0]), "Specific yield: " + String.format(Locale.US, "%.2f", t[0] / m.kwp) + " kWh/kWp",
            "Performance ratio: " + (pf[1] > 0 ? Math.round(100 * pf[0] / pf[1]) + "%" : "–"),
            "Availability: " + (pf[2] > 0 ? String.format(Locale.US, "%.1f", 100 * pf[3] / pf[2]) + "%" : "–"),
            "Site use: " + kwh(t[1]) + ", exported " + kwh(t[3]), ""));
        JSONArray hist = history(s, m);
        lines.add("Events:");
        int before = lines.size();
        for (int i = 0; i < hist.length(); i++) {
            JSONObject h = hist.getJSONObject(i);
            if (YearMonth.from(at(h)).equals(month)) lines.add("  " + when(at(h)) + "  " + h.optString("title"));
        }
        if (lines.size() == before) lines.add("  None.");
        JSONArray tasks = perf(s).getJSONArray("tasks");
        if (tasks.length() > 0) lines.add("Maintenance:");
        for (int i = 0; i < tasks.length(); i++)
            lines.add("  " + tasks.getJSONObject(i).optString("label") + ": last " + tasks.getJSONObject(i).optString("last") + ", next " + tasks.getJSONObject(i).optString("due"));
        lines.add("");
        lines.add("Energy each day (kWh):");
        List<String> labels = new ArrayList<>();
        double[] vals = new double[to.getDayOfMonth()];
        for (int i = 0; i < vals.length; i++) { vals[i] = m.totals(from.plusDays(i))[0]; labels.add(String.valueOf(i + 1)); }
        return Pdf.chart("O&M report: " + s.optString("name"), lines, labels, vals);
    }

    // ---- parts (assets) ------------------------------------------------------------------------------

    private static JSONObject assetsSet(JSONObject s, JSONObject b) throws Exception {
        JSONArray in = b.optJSONArray("assets");
        if (in == null) return fail("Nothing to save.");
        JSONArray systems = assetSystems(s), old = Sim.arr(s, "assets"), out = new JSONArray();
        int next = 1;
        for (int i = 0; i < old.length(); i++) {
            String id = old.optJSONObject(i) == null ? "" : old.optJSONObject(i).optString("id");
            if (id.matches("a\\d+")) next = Math.max(next, Integer.parseInt(id.substring(1)) + 1);
        }
        for (int i = 0; i < in.length(); i++) {
            JSONObject a = in.optJSONObject(i);
            if (a == null) continue;
            String kind = a.optString("kind"), label = a.optString("label").trim(), inst = a.optString("installed").trim();
            String sys = a.optString("system");
            if (!Arrays.asList("solar", "battery", "other").contains(kind)) kind = "other";
            if (!inst.isEmpty()) {
                LocalDate d = inst.matches("\\d{4}-\\d{2}-\\d{2}") ? parseDate(inst) : null;
                if (d == null) return fail("There’s no date " + inst + ". Use a date like 2024-03-01.");
                if (d.isAfter(Sim.today())) return fail("An install date can’t be in the future.");
            }
            Object cost = JSONObject.NULL;
            if (!a.isNull("cost") && a.has("cost")) {
                double c = a.optDouble("cost");
                if (Double.isNaN(c)) return fail("Prices are numbers, like 8500.");
                if (c < 0 || c > 1_000_000) return fail("A price needs to be between $0 and $1,000,000.");
                cost = r(c, 2);
            }
            boolean known = sys.isEmpty();
            for (int k = 0; k < systems.length(); k++) known |= systems.getJSONObject(k).optString("key").equals(sys);
            if (!known) return fail("That part’s system isn’t on this site.");
            String id = a.optString("id");
            boolean had = false;
            for (int k = 0; k < old.length(); k++) had |= old.optJSONObject(k) != null && old.optJSONObject(k).optString("id").equals(id);
            if (!had) id = "a" + next++;
            out.put(o("id", id, "kind", kind, "label", label.length() > 60 ? label.substring(0, 60) : label, "installed", inst,
                "cost", cost, "system", sys));
        }
        s.put("assets", out);
        return ok("Saved. The figures catch up in a moment.", null);
    }
}
