// Stand-in host: where the stand-ins report what the mod does to its host, one line each.
package standin;

import java.util.function.Consumer;

public final class Report {
    private Report() {}

    /** Printed by default; a test collects the lines instead. */
    public static Consumer<String> sink = System.out::println;

    public static void line(String s) { sink.accept(s); }

    /** Numbers as the host prints them: two decimals at most, no trailing zeros. */
    public static String num(double v) {
        String s = String.format(java.util.Locale.ROOT, "%.2f", v);
        s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.equals("-0") ? "0" : s;
    }
}
