/** Stand-in for Fabric Loader's Version: only what this mod uses; not the real library. */
package net.fabricmc.loader.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A mod version. {@link #parse} reads semantic versions ({@code 1.2.3}, {@code 1.2.3-beta.1},
 * {@code 1.2.3+build}); build metadata is ignored when comparing and a pre-release sorts before
 * its release.
 */
public interface Version extends Comparable<Version> {
    String getFriendlyString();

    static Version parse(String text) throws VersionParsingException {
        // Text that is not a semantic version throws here, whereas Fabric Loader's parse falls
        // back to a plain string version for it and fails only on empty text.
        return Semantic.parse(text);
    }

    /** A parsed semantic version. */
    record Semantic(String text, int[] core, String preRelease) implements Version {
        static Semantic parse(String text) throws VersionParsingException {
            if (text == null || text.isBlank()) throw new VersionParsingException("empty version");
            String s = text.trim();
            int plus = s.indexOf('+');
            if (plus >= 0) s = s.substring(0, plus);
            String pre = null;
            int dash = s.indexOf('-');
            if (dash >= 0) {
                pre = s.substring(dash + 1);
                s = s.substring(0, dash);
                if (pre.isEmpty()) throw new VersionParsingException("empty pre-release in " + text);
            }
            String[] parts = s.split("\\.", -1);
            List<Integer> nums = new ArrayList<>();
            for (String p : parts) {
                if (p.isEmpty() || !p.chars().allMatch(Character::isDigit)) {
                    throw new VersionParsingException("not a number: '" + p + "' in " + text);
                }
                try {
                    nums.add(Integer.parseInt(p));
                } catch (NumberFormatException e) {
                    throw new VersionParsingException("number too large in " + text);
                }
            }
            return new Semantic(text, nums.stream().mapToInt(Integer::intValue).toArray(), pre);
        }

        @Override
        public String getFriendlyString() {
            return text;
        }

        @Override
        public int compareTo(Version other) {
            if (!(other instanceof Semantic o)) return getFriendlyString().compareTo(other.getFriendlyString());
            for (int i = 0; i < Math.max(core.length, o.core.length); i++) {
                int a = i < core.length ? core[i] : 0;
                int b = i < o.core.length ? o.core[i] : 0;
                if (a != b) return Integer.compare(a, b);
            }
            if (preRelease == null || o.preRelease == null) {
                return preRelease == null ? (o.preRelease == null ? 0 : 1) : -1;
            }
            String[] x = preRelease.split("\\.");
            String[] y = o.preRelease.split("\\.");
            for (int i = 0; i < Math.min(x.length, y.length); i++) {
                boolean xn = x[i].chars().allMatch(Character::isDigit);
                boolean yn = y[i].chars().allMatch(Character::isDigit);
                int c;
                if (xn && yn) c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
                else if (xn != yn) c = xn ? -1 : 1;
                else c = x[i].compareTo(y[i]);
                if (c != 0) return c;
            }
            return Integer.compare(x.length, y.length);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
