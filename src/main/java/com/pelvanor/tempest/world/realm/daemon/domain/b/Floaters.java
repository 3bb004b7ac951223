package com.pelvanor.tempest.world.realm.daemon.domain.b;

/**
 * Floating ground: a grid-cell scatter of rock bodies. The form is the only
 * thing that varies per kind.
 */
public record Floaters(
        int cell, double chance,
        double yMin, double ySpan,
        double rMin, double rSpan,
        Floaters.Kind kind, int salt) {

    public enum Kind { CONE, SPIKE, SLAB, BOWL }

    /** Solid-ness of the rock mass at this point; positive = inside rock. */
    public double at(double x, double y, double z) {
        // Quick reject outside the height band any body can occupy. This must be widened if a
        // form's depth or top can reach beyond it.
        if (y < yMin - 4 * (rMin + rSpan) || y > yMin + ySpan + 6) {
            return -2;
        }
        int ci = (int) Math.floor(x / cell);
        int cj = (int) Math.floor(z / cell);
        double best = -2;
        // Only the 3x3 cells around the point are searched, so a body reaching more than one cell
        // from its own is cut off.
        for (int i = ci - 1; i <= ci + 1; i++) {
            for (int j = cj - 1; j <= cj + 1; j++) {
                // Channel 0 decides whether a cell holds a body, with probability chance.
                if (NoiseB.hash01(i, j, salt, 0) >= chance) {
                    continue;
                }
                double r = rMin + rSpan * NoiseB.hash01(i, j, salt, 3);
                // The centre sits between 0.2 and 0.8 of the cell, never on its edge.
                double cx = i * cell + cell * (0.2 + 0.6 * NoiseB.hash01(i, j, salt, 1));
                double cz = j * cell + cell * (0.2 + 0.6 * NoiseB.hash01(i, j, salt, 2));
                double dx = x - cx;
                double dz = z - cz;
                // Lobed footprint so bodies are not perfect circles.
                double a = Math.atan2(dz, dx);
                double lobe = 1 + 0.18 * Math.sin(3 * a + 6.28 * NoiseB.hash01(i, j, salt, 5))
                        + 0.10 * Math.sin(5 * a + 2.1);
                double d = Math.sqrt(dx * dx + dz * dz) / lobe;
                // Beyond r + 6 the side term is under -2, so the body is skipped.
                if (d > r + 6) {
                    continue;
                }
                double top = yMin + ySpan * NoiseB.hash01(i, j, salt, 4)
                        + 1.2 * NoiseB.noise(x / 9, z / 9, salt + 7);
                double q = Math.min(1, d / r);
                double depth = switch (kind) {
                    // Rounded taper below the top.
                    case CONE -> r * 1.05 * (1 - q * q) + 2;
                    // Long spires hanging down.
                    case SPIKE -> r * 2.6 * Math.pow(1 - q, 1.6) + 2
                            + 4 * Math.max(0, NoiseB.noise(x / 3.5, z / 3.5, salt + 9)) * (1 - q);
                    // Mesa top: flat deck, rough edge.
                    case SLAB -> 3 + r * 0.22 + 1.5 * NoiseB.noise(x / 6, z / 6, salt + 9);
                    // Dome-shaped underside.
                    case BOWL -> r * 0.75 * Math.sqrt(Math.max(0, 1 - q * q)) + 2
                            + 3 * Math.max(0, NoiseB.noise(x / 4, z / 4, salt + 9)) * (1 - q);
                };
                // Relief keeps the flat decks from looking machined.
                double rough = 0.12 * NoiseB.noise3(x / 5, y / 5, z / 5, salt + 11);
                // A body is the intersection of three bounds: inside the footprint, below the top
                // and above top - depth. Each term is a scaled distance that is positive inside.
                double side = (r - d) / 3;
                double up = (top - y) / 2.5;
                double under = (y - (top - depth)) / 3;
                // Max takes the union over all nearby bodies.
                best = Math.max(best, Math.min(side, Math.min(up, under)) + rough);
            }
        }
        return best;
    }
}
