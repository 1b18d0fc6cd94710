import javax.microedition.lcdui.Graphics;

/**
 * 2D particle system — renders spark/firework effects.
 *
 * <p>Supports two particle types:
 * <ul>
 *   <li><b>Rocket</b> — ascends from bottom of screen, explodes at expiration,
 *       sparking into burst particles.</li>
 *   <li><b>Spark</b> — short-lived explosion particle that decelerates over
 *       time and then flickers in random colors.</li>
 * </ul>
 *
 * <p>Pooled particle instances (up to 200) are reused to avoid allocation.
 */
public final class Particles {
    private static final int MAX_NUMBER = 200;

    private static final int ROCKET_APEX_TIME = 500;
    private static final int ROCKET_VELOCITY_RANGE_X = 50;
    private static final int ROCKET_VELOCITY_Y_MIN = 75;
    private static final int ROCKET_VELOCITY_Y_MAX = 300;
    private static final long ROCKET_EXPIRATION = 2500;
    private static final int SPARK_VELOCITY_MAXIMUM = 175;
    private static final int SPARK_SIZE = 3;
    private static final long SPARK_IN_EXPIRATION = 1500;
    private static final long SPARK_OUT_EXPIRATION = 500;
    private static final long SPARK_EXPIRATION = 2000;
    private static final int NUMBER_OF_SPARKS = 50;
    private static final int FLICKER_FALL_SPEED = 25;
    private static final int TYPE_SPARK = 0;
    private static final int TYPE_ROCKET = 1;

    private static Particle[] particles = new Particle[MAX_NUMBER];

    static {
        // All 200 particles are made once; spawning only reuses dead slots and never allocates.
        for (int j = 0; j < MAX_NUMBER; ++j) {
            particles[j] = new Particle();
            particles[j].alive = false;
        }
    }

    public static void updateAndDraw(Graphics g) {
        long now = System.currentTimeMillis();

        for (int pi = 0; pi < MAX_NUMBER; ++pi) {
            Particle p = particles[pi];

            if (!p.alive) continue;

            // Run type-specific update logic
            switch (p.type) {
                // Update runs before the expiry check, so a rocket at expiry gets its burst before
                // it is removed.
                case TYPE_SPARK:  updateSpark(p);  break;
                case TYPE_ROCKET: updateRocket(p, now); break;
            }

            // Die on expiration
            if (now >= p.expire) { p.alive = false; continue; }

            // Move
            long deltaT = now - p.lastTime;
            int x0 = p.x, y0 = p.y;

            // Velocities are in pixels per second; example: vx 100 over 40 ms moves 4 pixels.
            p.x += (int) (deltaT * p.vx / 1000L);
            p.y += (int) (deltaT * p.vy / 1000L);

            // Keep accumulating time until the particle actually moves
            if (p.x != x0 || p.y != y0) p.lastTime = now;

            // Draw: the cross alternates between upright and diagonal every 256 ms
            if (((p.expire - now) & 256L) != 0) {
                // upright cross
                GfxUtil.setColor(g, p.color);
                GfxUtil.drawLine(g, p.x - p.size/2, p.y, p.x + p.size/2, p.y);
                GfxUtil.drawLine(g, p.x, p.y - p.size/2, p.x, p.y + p.size/2);
            } else {
                // diagonal cross
                GfxUtil.setColor(g, p.color);
                GfxUtil.drawLine(g, p.x - p.size/2, p.y - p.size/2,
                                 p.x + p.size/2, p.y + p.size/2);
                GfxUtil.drawLine(g, p.x + p.size/2, p.y - p.size/2,
                                 p.x - p.size/2, p.y + p.size/2);
            }
        }
    }

    /** Launch a new rocket from the bottom of the screen. */
    public static void spawnRocket() {
        int idx = 0;
        while (particles[idx].alive) if (++idx >= MAX_NUMBER) return;
        Particle p = particles[idx];

        p.x  = randomInRange(0, Engine.width);
        p.y  = Engine.height;
        p.color   = 0xFFFFFF;
        p.size    = SPARK_SIZE;
        p.alive     = true;
        p.lastTime  = System.currentTimeMillis();
        p.vx      = randomInRange(25, ROCKET_VELOCITY_RANGE_X);

        // Rockets on the right half fly left, the others right.
        if (p.x > Engine.width/2) p.vx *= -1;  // push away from nearest edge

        p.vy  = -1 * randomInRange(ROCKET_VELOCITY_Y_MIN, ROCKET_VELOCITY_Y_MAX);
        p.startVx = p.vx;
        p.startVy = p.vy;
        p.expire = System.currentTimeMillis() + ROCKET_EXPIRATION;
        p.type   = TYPE_ROCKET;
    }

    /** Random value in (min_val, max_val]. */
    private static int randomInRange(int min_val, int max_val) {
        int result;
        do {
            // Math.abs of a remainder gives 0..max_val; draws at or below min_val are redrawn, so
            // min_val must be less than max_val.
            result = Math.abs(Engine.random.nextInt() % (max_val + 1));
            if (result > min_val) return result;
        } while (true);
    }

    /** Spawn a burst of sparks at the given position. */
    private static void spawnBurst(int x, int y) {
        long now = System.currentTimeMillis();

        int idx = 0;
        for (int i = 0; i < NUMBER_OF_SPARKS; ++i) {
            // A burst takes only the free slots that are left; the rest of it is dropped.
            while (particles[idx].alive)
                if (++idx >= MAX_NUMBER) return;
            Particle p = particles[idx];

            p.x = x; p.y = y;
            p.vx = randomInRange(0, SPARK_VELOCITY_MAXIMUM);
            // Odd speeds are negated, giving a roughly even split of directions.
            if (p.vx % 2 == 1) p.vx *= -1;                    // left or right
            p.vy = randomInRange(0, SPARK_VELOCITY_MAXIMUM);
            if (p.vy % 2 == 1) p.vy *= -1;
            p.startVx = p.vx;
            p.startVy = p.vy;
            p.expire = System.currentTimeMillis() + SPARK_EXPIRATION;
            p.color  = 0xFFFFFF;
            p.size   = SPARK_SIZE;
            p.alive    = true;
            p.type   = TYPE_SPARK;
            p.lastTime = now;
        }
    }

    private static void updateRocket(Particle currRocket, long now) {
        long deltaT;

        // deltaT is the time left at the frame's time; when expiry is reached the burst is spawned
        // from the rocket's last position, in the frame that removes the rocket.
        if ((deltaT = currRocket.expire - now) <= 0) {
            spawnBurst(currRocket.x, currRocket.y);  // finish off with a burst
        }

        // Vertical speed falls as time runs out: with 2500 ms left it is 2000/1500 of the launch
        // speed, with 500 ms left it is zero, and after that the sign flips and the rocket falls.
        currRocket.vy = (int) (currRocket.startVy
                                     * (deltaT - ROCKET_APEX_TIME)
                                     / 1500L);
    }

    private static void updateSpark(Particle currSpark) {
        long deltaT;
        // In the first 500 ms of a spark's 2000 ms life its speed falls linearly from the start
        // speed to zero.
        if ((deltaT = currSpark.expire - System.currentTimeMillis()) > SPARK_IN_EXPIRATION) {
            // First phase: burst outward and slow down
            currSpark.vx = (int) (currSpark.startVx
                                          * (deltaT - SPARK_IN_EXPIRATION) / SPARK_OUT_EXPIRATION);
            currSpark.vy = (int) (currSpark.startVy
                                          * (deltaT - SPARK_IN_EXPIRATION) / SPARK_OUT_EXPIRATION);
        }
        // At exactly 1500 ms left neither phase applies and the velocity is kept.
        if (deltaT < SPARK_IN_EXPIRATION) {
            // Last phase: flicker in random colors and drift downward
            currSpark.color = randomInRange(0, 0xFFFFFF);
            currSpark.vx = 0;
            // a slow fall of 25 pixels per second
            currSpark.vy = FLICKER_FALL_SPEED;
        }
    }
}
