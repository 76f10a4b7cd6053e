/*
 * Portal stand-in: the app update. /api/app-update.php offers the APK named by -Dportal.apk (the build
 * packages one with aapt), with the package, versionCode and versionName read out of that APK's own
 * binary AndroidManifest.xml, and /downloads/… serves its bytes. No APK there means no offer.
 */
package portal;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;
import org.json.JSONObject;

final class Update {
    private Update() {
    }

    private static File apkFile() {
        return new File(System.getProperty("portal.apk", "target/portal/update.apk"));
    }

    static void offer(Portal.Call c) throws Exception {
        File apk = apkFile();
        JSONObject m = apk.isFile() ? manifest(apk) : null;
        if (m == null || !(m.opt("versionCode") instanceof Integer)) {
            c.json(200, Portal.fail("No update on offer."));
            return;
        }
        int code = m.getInt("versionCode");
        JSONObject update = Portal.data.optJSONObject("update");
        c.json(200, new JSONObject().put("ok", true)
            .put("package", m.optString("package"))
            .put("versionCode", code)
            .put("versionName", m.optString("versionName"))
            .put("apk", "/downloads/solpac-watch-" + code + ".apk")
            .put("notes", update == null ? null : update.optJSONArray("notes")));
    }

    /** /downloads/solpac-watch-N.apk, N being the offered versionCode. */
    static void apk(Portal.Call c) throws Exception {
        File apk = apkFile();
        JSONObject m = apk.isFile() ? manifest(apk) : null;
        if (m == null || !c.path.equals("/downloads/solpac-watch-" + m.opt("versionCode") + ".apk")) {
            c.text(404, "No such file.");
            return;
        }
        c.file("application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()), apk.getName());
    }

    /** The manifest element's attributes (package, versionCode, …), or null when the file isn't an APK. */
    static JSONObject manifest(File apk) throws Exception {
        byte[] x;
        try (ZipFile zip = new ZipFile(apk)) {
            var entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) return null;
            x = zip.getInputStream(entry).readAllBytes();
        } catch (java.io.IOException e) {
            return null;
        }
        // Android binary XML: a run of chunks (type u16, header size u16, total size u32), little-endian.
        ByteBuffer b = ByteBuffer.wrap(x).order(ByteOrder.LITTLE_ENDIAN);
        String[] pool = new String[0];
        for (int at = b.getShort(2) & 0xffff; at + 8 <= x.length; at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff;
            int head = b.getShort(at + 2) & 0xffff;
            if (type == 0x0001) pool = strings(x, b, at, head);
            if (type != 0x0102 || !"manifest".equals(pool[b.getInt(at + head + 4)])) continue;
            // A start element: after its header, ns, name, then where the attributes start, their size and count.
            int first = at + head + (b.getShort(at + head + 8) & 0xffff);
            int size = b.getShort(at + head + 10) & 0xffff;
            int count = b.getShort(at + head + 12) & 0xffff;
            JSONObject attrs = new JSONObject();
            for (int i = 0; i < count; i++) {
                int a = first + i * size;
                int raw = b.getInt(a + 8);
                attrs.put(pool[b.getInt(a + 4)], raw >= 0 ? pool[raw] : (Object) b.getInt(a + 16));
            }
            return attrs;
        }
        return null;
    }

    /** A string pool chunk's strings (UTF-8 or UTF-16 as its flags say). */
    private static String[] strings(byte[] x, ByteBuffer b, int at, int head) {
        int n = b.getInt(at + 8);
        boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
        int start = at + b.getInt(at + 20);
        String[] out = new String[n];
        for (int i = 0; i < n; i++) {
            int p = start + b.getInt(at + head + i * 4);
            if (utf8) {
                p += (x[p] & 0x80) != 0 ? 2 : 1;
                int len = x[p] & 0xff;
                if ((len & 0x80) != 0) len = ((len & 0x7f) << 8) | (x[++p] & 0xff);
                out[i] = new String(x, p + 1, len, StandardCharsets.UTF_8);
            } else {
                int len = b.getShort(p) & 0xffff;
                if ((len & 0x8000) != 0) len = ((len & 0x7fff) << 16) | (b.getShort(p += 2) & 0xffff);
                out[i] = new String(x, p + 2, len * 2, StandardCharsets.UTF_16LE);
            }
        }
        return out;
    }
}
