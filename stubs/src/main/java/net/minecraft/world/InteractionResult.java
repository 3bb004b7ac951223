/** Stand-in for Minecraft's InteractionResult: only what this mod uses; not the real library. */
package net.minecraft.world;

/** The outcome of a use or interaction. */
public interface InteractionResult {
    Success SUCCESS = new Success("SUCCESS");
    Success SUCCESS_SERVER = new Success("SUCCESS_SERVER");
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    /** The action happened. */
    record Success(String name) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** The action was refused and nothing else should be tried. */
    record Fail() implements InteractionResult {
    }

    /** Nothing happened; the next handler may try. */
    record Pass() implements InteractionResult {
    }

    /** Nothing happened with the item; try again as an empty-hand use. */
    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
