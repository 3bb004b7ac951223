/** Stand-in for Jade's BlockAccessor: only what this mod uses; not the real library. */
package snownee.jade.api;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** Jade looking at a block. */
public interface BlockAccessor extends Accessor<BlockHitResult> {
    /** Builds a block accessor. */
    final class Builder {
        private Level level;
        private Player player;
        private boolean serverConnected;
        private boolean showDetails;
        private BlockHitResult hit;

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        public Builder player(Player player) {
            this.player = player;
            return this;
        }

        public Builder serverConnected(boolean serverConnected) {
            this.serverConnected = serverConnected;
            return this;
        }

        public Builder showDetails(boolean showDetails) {
            this.showDetails = showDetails;
            return this;
        }

        public Builder hit(BlockHitResult hit) {
            this.hit = hit;
            return this;
        }

        /**
         * The accessor built here keeps only these five values, read when build runs; unlike
         * Jade's builder, this one has no way to set a block state or block entity, and the
         * accessor gives neither.
         */
        public BlockAccessor build() {
            Level l = level;
            Player p = player;
            boolean connected = serverConnected;
            boolean details = showDetails;
            BlockHitResult h = hit;
            return new BlockAccessor() {
                @Override
                public Level getLevel() {
                    return l;
                }

                @Override
                public Player getPlayer() {
                    return p;
                }

                @Override
                public BlockHitResult getHitResult() {
                    return h;
                }

                @Override
                public boolean isServerConnected() {
                    return connected;
                }

                @Override
                public boolean showDetails() {
                    return details;
                }
            };
        }
    }
}
