// Stand-in for Minecraft's Block: a kind of block, whose states carry the properties it declares.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block {
    private final BlockState defaultState;

    public Block(Properties properties) {
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        createBlockStateDefinition(builder);
        defaultState = new BlockState(this, builder.defaultValues());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /**
     * With no registerDefaultState here, the default always holds each property's first possible
     * value.
     */
    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public static class Properties {
        public static Properties of() {
            return new Properties();
        }
    }
}
