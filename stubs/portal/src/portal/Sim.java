/*
 * Portal stand-in: the readings model. Every system's meter readings are computed, not stored: one
 * value set per 15-minute slot (Brisbane time) from the install date on. Solar comes from the kWp,
 * the time of day and season, and a per-day weather factor hashed from the region and date; the
 * home load is a base, a daily rhythm and the system's appliance runs; a battery charges from the
 * surplus and feeds the home within its capacity; the grid takes the balance. Stormy days may cut
 * the grid for a while. Slot values are average kW in the order the app reads them:
 * solar, home, imported, exported, charged, discharged, soc (%). Days are cached once computed.
 */
package portal;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Sim {
    static final ZoneId TZ = ZoneId.of("Australia/Brisbane");
    static final int N = 96, F = 7;
    static final double DERATE = 0.84;

    /** One computed day: full 96 slots (whether or not read yet), plus the irradiance behind them. */
    static final class Day {
        final float[] v = new float[N * F];
        final float[] irr = new float[N];      // plane-of-array potential for the whole array, kW
        final boolean[] off = new boolean[N];  // grid down in that slot
        final boolean[] fault = new boolean[N];
        double weather;
        int cls;                               // 0 clear, 1 partly, 2 overcast, 3 storm
        double val(int s, int f) { return v[s * F + f]; }
    }

    private static final Map<String, Sim> CACHE = new HashMap<>();

    final String key, region, print;
    final LocalDate install;
    final double kwp, batKwh, batKw, baseKw;
    final boolean grid, battery;
    final JSONArray appliances, faults, inverters;
    final JSONObject shade;
    final LocalDateTime offlineSince, shadeFixed;
    private final LocalDateTime[][] faultAt;
    private final LocalDate shadeFrom;
    private final double[] shares;
    private final Map<Long, Day> days = new HashMap<>();
    private final Map<Long, Double> endSoc = new HashMap<>();
    /** Per-day figures worked out from complete days (Sites keeps them here so they go when the model does). */
    final Map<String, double[]> memo = new java.util.concurrent.ConcurrentHashMap<>();

    private Sim(JSONObject s, String print) {
        this.print = print;
        key = s.optString("key");
        region = s.optString("region", "seq");
        install = LocalDate.parse(s.optString("install", "2023-01-01"));
        kwp = s.optDouble("kwp", 6.6);
        batKwh = s.optDouble("batteryKwh", 0);
        battery = batKwh > 0;
        batKw = s.optDouble("batteryKw", Math.min(5, Math.max(2.5, batKwh / 2)));
        baseKw = s.optDouble("baseKw", 0.3);
        grid = s.optBoolean("grid", true);
        appliances = arr(s, "appliances");
        faults = arr(s, "faults");
        inverters = arr(s, "inverters");
        shade = s.optJSONObject("shade");
        offlineSince = s.optString("offlineSince").isEmpty() ? null : time(s.optString("offlineSince"));
        String fixed = fixedAt(s);
        shadeFixed = fixed.isEmpty() ? null : time(fixed);
        shadeFrom = shade == null ? null : LocalDate.parse(shade.optString("from"));
        faultAt = new LocalDateTime[faults.length()][];
        for (int i = 0; i < faults.length(); i++) {
            JSONObject f = faults.optJSONObject(i);
            faultAt[i] = new LocalDateTime[]{time(f.optString("from")), f.optString("to").isEmpty() ? null : time(f.optString("to"))};
        }
        int n = Math.max(1, inverters.length());
        shares = new double[n];
        double tot = 0;
        for (int i = 0; i < n; i++) { shares[i] = inverters.length() == 0 ? 1 : inverters.optJSONObject(i).optDouble("kwp", 1); tot += shares[i]; }
        for (int i = 0; i < n; i++) shares[i] /= tot;
    }

    /** When the owner said the shading was fixed (saved by the trend-fixed action), or "". */
    static String fixedAt(JSONObject s) {
        JSONObject saved = s.optJSONObject("saved"), shade = s.optJSONObject("shade");
        JSONObject tr = saved == null || shade == null ? null : saved.optJSONObject("trend");
        JSONObject st = tr == null ? null : tr.optJSONObject("shade-" + shade.optString("from"));
        return st == null ? "" : st.optString("fixed");
    }

    /** The model for a system; rebuilt when anything it reads has changed. */
    static synchronized Sim of(JSONObject s) {
        StringBuilder p = new StringBuilder();
        for (String k : new String[]{"install", "kwp", "batteryKwh", "batteryKw", "baseKw", "grid", "region",
                "appliances", "faults", "shade", "offlineSince", "inverters"}) p.append(s.opt(k)).append('|');
        p.append(fixedAt(s));
        String print = p.toString();
        Sim sim = CACHE.get(s.optString("key"));
        if (sim == null || !sim.print.equals(print)) {
            sim = new Sim(s, print);
            CACHE.put(s.optString("key"), sim);
        }
        return sim;
    }

    static JSONArray arr(JSONObject o, String k) {
        JSONArray a = o.optJSONArray(k);
        return a == null ? new JSONArray() : a;
    }

    // ---- clock -------------------------------------------------------------

    /** Now in Brisbane time; the system property portal.now (ISO date-time) pins it for tests. */
    static LocalDateTime now() {
        String p = System.getProperty("portal.now", "");
        if (!p.isBlank()) return time(p);
        return ZonedDateTime.now(TZ).toLocalDateTime();
    }

    static LocalDate today() { return now().toLocalDate(); }

    /** An ISO date-time with or without offset (or a plain date) as Brisbane local time. */
    static LocalDateTime time(String t) {
        if (t.length() == 10) return LocalDate.parse(t).atStartOfDay();
        if (!t.matches(".*([+-]\\d\\d:?\\d\\d|Z)$")) return LocalDateTime.parse(t);
        try {
            return OffsetDateTime.parse(t).atZoneSameInstant(TZ).toLocalDateTime();
        } catch (Exception e) {
            return LocalDateTime.parse(t);
        }
    }

    static String iso(LocalDateTime t) { return t.atZone(TZ).toOffsetDateTime().toString(); }

    static LocalDateTime slotStart(LocalDate d, int s) { return d.atStartOfDay().plusMinutes(15L * s); }

    // ---- hashing: the only source of variety ---------------------------------

    static double h01(String seed, long a, long b) {
        long x = seed.hashCode() * 0x9E3779B97F4A7C15L + a * 0xBF58476D1CE4E5B9L + b * 0x94D049BB133111EBL;
        x ^= x >>> 30; x *= 0xBF58476D1CE4E5B9L; x ^= x >>> 27; x *= 0x94D049BB133111EBL; x ^= x >>> 31;
        return (x >>> 11) * 0x1.0p-53;
    }

    // ---- availability ---------------------------------------------------------

    /** How many slots of day d have been read (0 before install, after going offline or in the future). */
    int read(LocalDate d) {
        if (d.isBefore(install)) return 0;
        LocalDateTime now = now();
        if (offlineSince != null && offlineSince.isBefore(now)) now = offlineSince;
        LocalDateTime start = d.atStartOfDay();
        if (!now.isAfter(start)) return 0;
        long mins = java.time.Duration.between(start, now).toMinutes();
        return (int) Math.min(N, mins / 15);
    }

    /** The last read slot overall: its day and index, or null when nothing was read yet. */
    Object[] latest() {
        LocalDate d = offlineSince != null && offlineSince.toLocalDate().isBefore(today()) ? offlineSince.toLocalDate() : today();
        for (int back = 0; back < 400 && !d.isBefore(install); back++, d = d.minusDays(1)) {
            int n = read(d);
            if (n > 0) return new Object[]{d, n - 1};
        }
        return null;
    }

    // ---- weather --------------------------------------------------------------

    /** Day weather: factor and class (0 clear, 1 partly, 2 overcast, 3 storm); the same across a region. */
    double[] weather(LocalDate d) {
        long e = d.toEpochDay();
        double u = h01(region, e, 1), v = h01(region, e, 2);
        int m = d.getMonthValue();
        double wet = (m >= 11 || m <= 3) ? 0.08 : 0;   // summer storms
        if (u < 0.05 + wet) return new double[]{0.12 + 0.13 * v, 3};
        if (u < 0.24 + wet) return new double[]{0.25 + 0.25 * v, 2};
        if (u < 0.50 + wet) return new double[]{0.55 + 0.3 * v, 1};
        return new double[]{0.9 + 0.1 * v, 0};
    }

    /** Clear-sky plane-of-array potential per kWp at slot s, before weather. */
    static double clear(LocalDate d, int s) {
        double doy = d.getDayOfYear(), t = s * 0.25 + 0.125;
        double c = Math.cos(2 * Math.PI * (doy + 10) / 365.25);
        double len = 12 + 1.7 * c, rise = 11.85 - len / 2;
        double x = (t - rise) / len;
        if (x <= 0 || x >= 1) return 0;
        return (0.8 + 0.2 * c) * Math.pow(Math.sin(Math.PI * x), 1.3);
    }

    String shadeId() { return "shade-" + (shade == null ? "" : shade.optString("from")); }

    double years(LocalDate d) { return Math.max(0, (d.toEpochDay() - install.toEpochDay()) / 365.25); }

    /** Share of the array each inverter part holds (by kwp), and the shade loss on part p at slot s. */
    double[] shares() { return shares; }

    double shadeLoss(LocalDate d, int s, int part) {
        if (shade == null || part != shade.optInt("part", 0)) return 0;
        if (s < shade.optInt("a", 56) || s >= shade.optInt("b", 68)) return 0;
        if (d.isBefore(shadeFrom)) return 0;
        if (shadeFixed != null && !slotStart(d, s).isBefore(shadeFixed)) return 0;
        return shade.optDouble("loss", 0.35);
    }

    /** Output of each part at slot s of day d (kW), before any grid-outage shutdown. */
    double[] parts(LocalDate d, int s, Day day) {
        double[] sh = shares(), out = new double[sh.length];
        if (day.fault[s]) return out;
        double k = DERATE * (1 - 0.005 * years(d));
        for (int i = 0; i < sh.length; i++) out[i] = day.irr[s] * sh[i] * k * (1 - shadeLoss(d, s, i));
        return out;
    }

    boolean inFault(LocalDate d, int s) {
        if (faultAt.length == 0) return false;
        LocalDateTime t = slotStart(d, s);
        for (LocalDateTime[] f : faultAt) {
            if (!t.plusMinutes(15).isAfter(f[0])) continue;
            if (f[1] == null || t.isBefore(f[1])) return true;
        }
        return false;
    }

    // ---- home load -------------------------------------------------------------

    static double trap(double t, double a, double b, double c, double d) {
        if (t <= a || t >= d) return 0;
        if (t < b) return (t - a) / (b - a);
        if (t <= c) return 1;
        return (d - t) / (d - c);
    }

    double rhythm(LocalDate d, int s) {
        double t = s * 0.25 + 0.125;
        int m = d.getMonthValue();
        boolean weekend = d.getDayOfWeek().getValue() >= 6;
        double kw = baseKw;
        kw += 0.5 * trap(t, 5.75, 7, 7.75, 9);
        kw += (weekend ? 0.35 : 0.12) * trap(t, 8, 9.5, 15.5, 17);
        kw += (0.85 + (m >= 6 && m <= 8 ? 0.35 : 0)) * trap(t, 16, 18, 21, 23);
        if (m == 12 || m <= 2) kw += 0.25 * (trap(t, 21, 22.5, 24, 24.1) + trap(t, -0.1, 0, 5, 6.5));
        return kw + (h01(key, d.toEpochDay() * N + s, 7) - 0.5) * 0.1;
    }

    /** The appliance runs of day d: {appliance index, first slot, slot count, kW}. */
    java.util.List<double[]> runs(LocalDate d) {
        java.util.List<double[]> out = new java.util.ArrayList<>();
        long e = d.toEpochDay();
        for (int i = 0; i < appliances.length(); i++) {
            JSONObject a = appliances.optJSONObject(i);
            if (a == null) continue;
            JSONArray months = a.optJSONArray("months");
            if (months != null) {
                boolean in = false;
                for (int k = 0; k < months.length(); k++) in |= months.optInt(k) == d.getMonthValue();
                if (!in) continue;
            }
            if (h01(key + i, e, 11) >= a.optDouble("every", 1)) continue;
            LocalTime at = LocalTime.parse(a.optString("at", "12:00"));
            double start = at.getHour() * 60 + at.getMinute() + (h01(key + i, e, 12) - 0.5) * 2 * a.optDouble("jitter", 30);
            int s0 = (int) Math.max(0, Math.min(N - 1, Math.round(start / 15)));
            int len = (int) Math.max(1, Math.round(a.optDouble("mins", 60) * (0.85 + 0.3 * h01(key + i, e, 13)) / 15));
            double kw = a.optDouble("kw", 2) * (0.95 + 0.1 * h01(key + i, e, 14));
            JSONObject odd = a.optJSONObject("odd");   // a fault that shows on some days: more power, longer runs
            if (odd != null && h01(key + i, e, 15) < odd.optDouble("every", 0.3)) {
                kw *= odd.optDouble("kw", a.optDouble("kw", 2)) / a.optDouble("kw", 2);
                len = (int) Math.round(len * odd.optDouble("mins", a.optDouble("mins", 60)) / a.optDouble("mins", 60));
            }
            out.add(new double[]{i, s0, Math.min(len, N - s0), kw});
        }
        return out;
    }

    // ---- the day ---------------------------------------------------------------

    /** Day d, computed on first use (with every day before it back to the install). */
    synchronized Day day(LocalDate d) {
        long e = d.toEpochDay();
        Day got = days.get(e);
        if (got != null) return got;
        double soc0 = 50;
        if (d.isAfter(install)) {
            long back = e - 1;
            while (back > install.toEpochDay() && !endSoc.containsKey(back)) back--;
            for (long k = back; k < e; k++) if (!endSoc.containsKey(k)) day(LocalDate.ofEpochDay(k));
            soc0 = endSoc.getOrDefault(e - 1, 50.0);
        }
        Day day = compute(d, soc0);
        days.put(e, day);
        return day;
    }

    private Day compute(LocalDate d, double soc0) {
        Day day = new Day();
        long e = d.toEpochDay();
        double[] w = weather(d);
        day.weather = w[0];
        day.cls = (int) w[1];
        int outA = -1, outB = -1;
        if (day.cls == 3 && h01(region, e, 3) < 0.2) {
            outA = 60 + (int) (h01(region, e, 4) * 20);
            outB = Math.min(N, outA + 4 + (int) (h01(region, e, 5) * 9));
        }
        double[] home = new double[N];
        for (int s = 0; s < N; s++) home[s] = rhythm(d, s);
        for (double[] r : runs(d)) for (int s = (int) r[1]; s < r[1] + r[2]; s++) home[s] += r[3];
        double cap = batKwh * (1 - 0.02 * years(d)), reserve = 0.1 * cap;
        double E = cap * soc0 / 100;
        for (int s = 0; s < N; s++) {
            double f = w[0];
            if (day.cls == 1) f *= 0.75 + 0.5 * h01(region, e * N + s, 6);
            else if (day.cls >= 2) f *= 0.85 + 0.3 * h01(region, e * N + s, 6);
            day.irr[s] = (float) (kwp * clear(d, s) * Math.min(1.05, f));
            day.fault[s] = inFault(d, s);
            day.off[s] = !grid || (s >= outA && s < outB);
            double sol = 0;
            for (double p : parts(d, s, day)) sol += p;
            double hm = home[s], imp = 0, exp = 0, ch = 0, dis = 0;
            boolean up = !day.off[s];
            if (!up && !battery) { sol = 0; hm = 0; }
            else if (sol >= hm) {
                double sur = sol - hm;
                if (battery) ch = Math.max(0, Math.min(sur, Math.min(batKw, (cap - E) / (0.25 * 0.95))));
                E += ch * 0.25 * 0.95;
                exp = sur - ch;
                if (!up) { sol -= exp; exp = 0; }
            } else {
                double need = hm - sol, floor = up ? reserve : 0;
                if (battery) dis = Math.max(0, Math.min(need, Math.min(batKw, (E - floor) / 0.25)));
                E -= dis * 0.25;
                imp = need - dis;
                if (!up) { hm = sol + dis; imp = 0; }
            }
            int o = s * F;
            day.v[o] = (float) sol; day.v[o + 1] = (float) hm; day.v[o + 2] = (float) imp; day.v[o + 3] = (float) exp;
            day.v[o + 4] = (float) ch; day.v[o + 5] = (float) dis;
            day.v[o + 6] = battery ? (float) (100 * E / cap) : Float.NaN;
        }
        endSoc.put(e, battery ? 100 * E / cap : 50);
        return day;
    }

    /** kWh totals of the read part of day d: solar, home, imported, exported, charged, discharged. */
    double[] totals(LocalDate d) {
        double[] t = new double[6];
        int n = read(d);
        if (n == 0) return t;
        Day day = day(d);
        for (int s = 0; s < n; s++) for (int f = 0; f < 6; f++) t[f] += day.val(s, f) * 0.25;
        return t;
    }

    /** Totals over [from, to] inclusive. */
    double[] totals(LocalDate from, LocalDate to) {
        double[] t = new double[6];
        if (from.isBefore(install)) from = install;
        LocalDate end = to.isAfter(today()) ? today() : to;
        for (LocalDate d = from; !d.isAfter(end); d = d.plusDays(1)) {
            double[] x = totals(d);
            for (int f = 0; f < 6; f++) t[f] += x[f];
        }
        return t;
    }
}
