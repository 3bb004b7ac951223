/** Stand-in for Jade's Accessor: only what this mod uses; not the real library. */
package snownee.jade.api;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** What Jade is looking at: the hit, the level and player, and how it shows it. */
public interface Accessor<T extends HitResult> {
    Level getLevel();

    Player getPlayer();

    T getHitResult();

    boolean isServerConnected();

    boolean showDetails();
}
