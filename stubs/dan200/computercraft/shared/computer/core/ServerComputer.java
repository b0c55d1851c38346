// Stand-in for ComputerCraft's ServerComputer: the running computer behind a computer block. A reboot
// restarts it, which here means counting it.
package dan200.computercraft.shared.computer.core;

public class ServerComputer {
    private int reboots;

    public void reboot() {
        reboots++;
    }

    public int getReboots() {
        return reboots;
    }
}
