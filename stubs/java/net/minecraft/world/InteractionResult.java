// Stand-in for Minecraft's InteractionResult: the outcome an interaction callback returns (PASS lets others handle it).
package net.minecraft.world;

public interface InteractionResult {
    /**
     * Only three results here; the real interface also has CONSUME, SUCCESS_SERVER and
     * TRY_WITH_EMPTY_HAND.
     */
    InteractionResult SUCCESS = new Success();
    InteractionResult FAIL = new Fail();
    InteractionResult PASS = new Pass();

    record Success() implements InteractionResult {}

    record Fail() implements InteractionResult {}

    record Pass() implements InteractionResult {}
}
