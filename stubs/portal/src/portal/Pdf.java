/*
 * Portal stand-in: a minimal PDF writer for reports and documents. A4 pages in Helvetica (WinAnsi),
 * a bold title, plain text lines that run onto further pages, and optionally a simple bar chart.
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Pdf {
    private static final int W = 595, H = 842, M = 50;

    /** A document of a title and text lines. */
    static byte[] page(String title, List<String> lines) { return chart(title, lines, null, null); }

    /** A title, text lines, then bars (one per label) when values are given. */
    static byte[] chart(String title, List<String> lines, List<String> labels, double[] values) {
        List<StringBuilder> pages = new ArrayList<>();
        StringBuilder c = new StringBuilder();
        pages.add(c);
        text(c, "F2", 18, M, H - M - 10, title);
        int y = H - M - 45;
        for (String line : lines) {
            if (y < M + 20) { c = new StringBuilder(); pages.add(c); y = H - M; }
            text(c, "F1", 11, M, y, line);
            y -= 16;
        }
        if (values != null && values.length > 0) {
            int ch = 180;
            if (y - ch - 40 < M) { c = new StringBuilder(); pages.add(c); y = H - M; }
            double max = 0;
            for (double v : values) max = Math.max(max, v);
            if (max <= 0) max = 1;
            int base = y - ch - 10, width = W - 2 * M;
            double slot = (double) width / values.length, bw = Math.max(1, slot * 0.7);
            c.append("0.85 0.6 0.1 rg\n");
            for (int i = 0; i < values.length; i++) {
                double h = Math.max(0, values[i]) / max * ch;
                c.append(String.format(Locale.US, "%.2f %d %.2f %.2f re f\n", M + i * slot, base, bw, h));
            }
            c.append("0 0 0 rg\n");
            c.append(String.format(Locale.US, "%d %d m %d %d l S\n", M, base, M + width, base));
            int every = Math.max(1, (int) Math.ceil(values.length / 16.0));
            for (int i = 0; labels != null && i < labels.size() && i < values.length; i += every)
                text(c, "F1", 7, (int) (M + i * slot), base - 10, labels.get(i));
            text(c, "F1", 7, M, base + ch + 4, "Highest: " + String.format(Locale.US, "%.1f", max));
        }
        return write(pages);
    }

    private static void text(StringBuilder c, String font, int size, int x, int y, String s) {
        c.append("BT /").append(font).append(' ').append(size).append(" Tf ").append(x).append(' ').append(y)
            .append(" Td (").append(escape(s)).append(") Tj ET\n");
    }

    /** Escapes PDF string syntax and maps typographic characters onto WinAnsi. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '(': case ')': case '\\': b.append('\\').append(ch); break;
                case '\u2013': b.append('\u0096'); break;
                case '\u2014': b.append('\u0097'); break;
                case '\u2018': b.append('\u0091'); break;
                case '\u2019': b.append('\u0092'); break;
                case '\u201C': b.append('\u0093'); break;
                case '\u201D': b.append('\u0094'); break;
                case '\u2022': b.append('\u0095'); break;
                case '\u2212': b.append('-'); break;
                default: b.append(ch < 256 ? ch : '?');
            }
        }
        return b.toString();
    }

    private static byte[] write(List<StringBuilder> pages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> at = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(5 + 2 * i).append(" 0 R ");
        put(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        obj(out, at, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(out, at, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        obj(out, at, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        obj(out, at, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < n; i++) {
            obj(out, at, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + W + " " + H + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
                + (6 + 2 * i) + " 0 R >>");
            byte[] body = pages.get(i).toString().getBytes(StandardCharsets.ISO_8859_1);
            at.add(out.size());
            put(out, at.size() + " 0 obj\n<< /Length " + body.length + " >>\nstream\n");
            out.write(body, 0, body.length);
            put(out, "\nendstream\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (at.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : at) x.append(String.format(Locale.US, "%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(at.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        put(out, x.toString());
        return out.toByteArray();
    }

    private static void obj(ByteArrayOutputStream out, List<Integer> at, String body) {
        at.add(out.size());
        put(out, at.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void put(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
