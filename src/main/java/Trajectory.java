import javax.microedition.media.MediaException;

/**
* This class can be used to model physical trajectories in a
* tennis match. The time unit used is the 'frame'.
*/
public final class Trajectory {
    /**
    * Gravity (-9.8m/s^2 in the civilized world) of the LCD-world.
    */
    private static final int GRAVITY = 1;
    
    /**
    * Scales the point coordinates to integer values. Since there
    * is no help for floats, this constant magnifies the coordinates
    * to simulate fractional precision.
    */
    static final int PRECISION = 2000;
    
    /**
    * Start time of this trajectory.
    */
    public long startTime;
    
    /**
    * The horizontal speed (constant).
    */
    public int vx;
    
    /**
    * The vertical speed.
    */
    private int vy;
    
    /**
    * Starting position coordinates.
    */
    private int originX;
    private int originY;

    private int targetX, targetY;
    
    /**
    * The vertical height measured from the current origin.
    */
    private int height;
    
    /**
    * The initial upward speed.
    */
    private int upwardSpeed;
    
    /**
    * Contains the time at which each bounce segment ends.
    */
    public int[] segmentTimes;
    
    /**
    * 'true' when the ball is at most 20 units high where it
    * crosses y=0.
    */
    public boolean hitsNet;
    
    public boolean started;
    
    
    public void start(long time) {
        this.startTime = time;
        this.started = true;
    }

    /**
    * Redirect this trajectory from its position at the given
    * time towards the given target.
    * @param x the target horizontal position
    * @param y the target vertical position
    * @param upwardSpeed the initial upward speed of the new trajectory
    * @param time the frame to start at (not
    * necessarily the current frame).
    */
    public void redirect(int x, int y, int upwardSpeed, long time) {
        // Continues from the current point, whose height becomes the new starting height.
        int[] position = positionAt(time);
        
        setup(position[0], position[1], x, y, position[2], upwardSpeed);
    }
    
    public void setup(int originX, int originY, int targetX, int targetY, int height, int upwardSpeed) {
        // A new setup needs start() again. segmentTimes is cleared because computeSegments appends
        // to a non-null list.
        started = false;
        hitsNet = false;
        segmentTimes = null;
        
        // Internal coordinates are scaled by PRECISION with y negated, so user y=10 is stored as
        // -20000. Positions come back in user units, truncated toward zero.
        originX *= PRECISION;
        originY *= -PRECISION;
        targetX *= PRECISION;
        targetY *= -PRECISION;
        height  *= PRECISION;
        
        this.originX = originX;
        this.originY = originY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.height = height;
        this.upwardSpeed = upwardSpeed;

        // Compute the phase times
        computeSegments();
        
        // Initialize speed
        vx = (targetX-originX) / segmentTimes[0];
        // These speeds take the ball from origin to target exactly when it first touches the
        // ground, truncated by integer division. A first segment of 0 frames throws
        // ArithmeticException.
        vy = (targetY-originY) / segmentTimes[0];
        
        // Start sound
        if (vy != 0) {
            // The hit sound waits for the intro's ready flag and only plays for shots with
            // vertical speed.
            if (JurassicTennis_N40_128_160.ready && GameLoop.player != null) {
                try {
                    GameLoop.player.start();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Any ArithmeticException from the net check counts as not low at the net.
                hitsNet = isLowAtNet();
            } catch (ArithmeticException e) {
                hitsNet = false;
            }
        }
    }
    
    /**
    * Returns the exact position in user coordinates at the given
    * time.
    * @param time the current time
    */
    public int[] positionAt(long time) throws ArithmeticException {
        int[] pos = new int[3];
        
        int t = (int) (time - startTime);

        // Compute x and y from the constant speeds
        pos[0] = originX + vx * t;
        pos[1] = originY + vy * t;
        
        // Times past the last segment leave the height at 0, with the ball resting. A t before
        // startTime uses the first segment's formula.
        for (int seg = 0; seg < segmentTimes.length; seg++)
            if (t <= segmentTimes[seg]) {
                // Each bounce relaunches from height 0 with the impact speed
                // segmentTimes[0]*GRAVITY - upwardSpeed, divided by 1.4 once per bounce.
                if (seg == 0) {
                    // This is the first segment: use normal
                    // equation.
                    pos[2] =
                        (height +
                        t * upwardSpeed -
                        t * t * GRAVITY / 2);
                } else {
                    // This is a subsequent segment. Compute
                    // the time overflow.
                    pos[2] =
                        (int) ((segmentTimes[0] * GRAVITY -
                        upwardSpeed) / (GameUtil.pow(1.4f, seg)) * (t - segmentTimes[seg - 1]) -
                        (t - segmentTimes[seg - 1]) * (t - segmentTimes[seg - 1]) * GRAVITY / 2);
                }

                break;
            }

        // Restore user coordinates
        for (int i = 0; i < pos.length; i++)
            pos[i] = i == 1 ? pos[i] / -PRECISION : pos[i] / PRECISION;
        
        return pos;
    }
    
    /**
    * Returns the time at which the given y-coordinate (user coords)
    * is reached by this trajectory.
    * @param y the y-coordinate to find the time for
    * @return the time at which the current trajectory reaches y
    */
    public int timeAtY(int y) {
        try {
            // Solves originY + vy*t = -y*PRECISION for t, counted in frames after startTime.
            // Returns 0 when vy is 0.
            return (-y*PRECISION - originY) / vy;
        } catch (ArithmeticException e) {
            return 0;
        }
    }
    
    /**
    * (Re)computes the segment time array, one entry per bounce.
    */
    private void computeSegments() {
        // Adds one bounce per call and recurses while the next bounce would last over 5 frames,
        // each bounce 1.4 times shorter than the last. Example: an impact speed of 200 gives
        // bounces of 285 and 204 frames, and 14 entries in all.
        int[] segs;
        
        // Create a new segment list.
        if (segmentTimes == null)
            segs = new int[1];
        else
            segs = new int[segmentTimes.length + 1];
        
        if (segmentTimes == null) {
            // Solve the quadratic equation for the time the ball
            // first reaches the ground.
            int n = -1;
            
            // This is the positive root of height + upwardSpeed*t - GRAVITY*t*t/2 = 0. Example:
            // height 10 user units (20000) and upwardSpeed 20 give 220 frames.
            segs[0] = (int)((-upwardSpeed - Math.sqrt(upwardSpeed*upwardSpeed +
                      2*height*GRAVITY)) * n);
        } else {
            // Copy segment times from the old segment list to
            // the new segment list, and then compute an extra
            // segment.
            System.arraycopy(segmentTimes, 0, segs, 0, segmentTimes.length);

            segs[segmentTimes.length] = (int) (segs[segmentTimes.length - 1] +
                                        (2 * segs[0] * GRAVITY - 2 * upwardSpeed) / (GameUtil.pow(1.4f, segmentTimes.length)));
        }
        
        // Update the segment list pointer
        segmentTimes = segs;
        
        // Keep adding segments while the next bounce lasts
        // more than five frames.
        if ((2 * segs[0] * GRAVITY - 2 * upwardSpeed) / (GameUtil.pow(1.4f, segmentTimes.length)) > 5)
            computeSegments();
    }
    
    /**
    * Returns the current speed.
    */
    public int getVerticalSpeed() {
        return -vy;
    }
    
    /**
    * Returns the coordinates so that with the current origin
    * and trajectory parameters, this shot lands on the given
    * coordinates.
    */
    public int[] aimAt(int x, int y) {
        y *= -PRECISION;
        x *= PRECISION;

        float[] params;
        
        if (vx != 0) {
            params = GameUtil.projectOntoLine(originX, originY, vx, vy, x, y);

            // Normalize to user coordinates
            params[1] = -params[1];
            
            for (int i = 0; i < params.length; i++)
                params[i] /= PRECISION;
        } else {
            // Horizontal speed is zero: the x-coordinate stays
            // at the origin.
            params = new float[2];
            params[0] = originX / PRECISION;
            params[1] = -y / PRECISION;
        }
        
        int[] aimParams = new int[] { (int) params[0], (int) params[1] };

        return aimParams;
    }

    /**
    * Checks if the ball is low enough where it crosses y=0.
    */
    private boolean isLowAtNet() throws ArithmeticException {
        // Height of the ball at the moment it reaches y=0.
        long time = startTime + timeAtY(0);
        int landingPointZ = positionAt(time)[2];
        
        // 20 is in user units, since positionAt returns user coordinates.
        if (landingPointZ > 20)
            return false;
        else
            return true;
    }
    
    /**
    * Returns the target X of this trajectory.
    */
    public int getTargetX() {
        return targetX / PRECISION;
    }
    
    /**
    * Returns the target Y of this trajectory.
    */
    public int getTargetY() {
        return -targetY / PRECISION;
    }
}
