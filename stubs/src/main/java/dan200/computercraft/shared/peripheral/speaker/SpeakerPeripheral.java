// Stand-in for ComputerCraft's speaker peripheral (host not served by any registry). Its bodies
// are plain: the mod's mixin takes over playAudio and adds the PCM path to update, stop and madeSound.
package dan200.computercraft.shared.peripheral.speaker;

import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaTable;
import dan200.computercraft.api.peripheral.AttachedComputerSet;
import dan200.computercraft.api.peripheral.IComputerAccess;

import java.util.Optional;
import java.util.UUID;

public class SpeakerPeripheral {
    private final UUID source = UUID.randomUUID();
    private final SpeakerPosition position;
    private Object lock = new Object();
    private AttachedComputerSet computers = new AttachedComputerSet();
    private Object pendingSound;
    private Object dfpwmState;
    private boolean madeSound;

    public SpeakerPeripheral(SpeakerPosition position) {
        this.position = position;
    }

    protected SpeakerPosition getPosition() {
        return position;
    }

    public UUID getSource() {
        return source;
    }

    /** Called every server tick. */
    public void update() {
        synchronized (lock) {
            madeSound = pendingSound != null || dfpwmState != null;
            pendingSound = null;
        }
    }

    public void stop() {
        synchronized (lock) {
            pendingSound = null;
            dfpwmState = null;
        }
    }

    public void attach(IComputerAccess computer) {
        computers.add(computer);
    }

    public void detach(IComputerAccess computer) {
        computers.remove(computer);
    }

    public boolean madeSound() {
        return madeSound;
    }

    /** The legacy DFPWM call: keeps the samples for the next update. */
    public boolean playAudio(ILuaContext context, LuaTable<?, ?> audio, Optional<Double> volume) throws LuaException {
        synchronized (lock) {
            if (dfpwmState != null) return false;
            dfpwmState = audio;
            return true;
        }
    }
}
