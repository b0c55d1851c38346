// Stand-in for ComputerCraft's computer block entity (concrete here, so that a computer can be placed):
// it has a server computer once one is created, as after the computer is first turned on.
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.shared.computer.core.ServerComputer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AbstractComputerBlockEntity extends BlockEntity {
    private ServerComputer computer;

    public AbstractComputerBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type is null here, unlike ComputerCraft, which passes its registered
        // computer type.
        super(null, pos, state);
    }

    /** Null until the computer is created. */
    public ServerComputer getServerComputer() {
        return computer;
    }

    public ServerComputer createServerComputer() {
        if (computer == null) computer = new ServerComputer();
        return computer;
    }
}
