/**
 * One spark or rocket of the fireworks; Particles keeps a pool of them and reads the fields
 * directly.
 */
public final class Particle {
    /**
     * alive marks a pool slot in use; nothing here checks the other fields.
     */
    public int x, y, vx, vy, startVx, startVy, color, size, type;
    public boolean alive;
    public long expire, lastTime;
}
