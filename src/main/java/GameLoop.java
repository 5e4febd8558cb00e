/*
 * Runs a ball game against a computer opponent. run() wakes every 20 ms and, at most about every
 * 40 ms while not paused and while the canvas allows input, samples the ball, steers the opponent
 * and moves the player. pressKey and releaseKey feed it from the canvas: they change state,
 * stateTimer, direction, playerHitPoint and the inputMask bits that movePlayer reads. mode picks
 * who serves and from which side, and start() runs nextGame() then nextPoint(), which calls
 * resetPoint() to place both players and the ball. The opponent's behaviour is held in flags: 0x10
 * means chasing a planned point, and 0x20, 0x40, 0x80 and 0x100 record which way it stepped.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameLoop implements Runnable {

    public static Player player;
    /**
     * Setting this ends run() after its current sleep; stop() sets it.
     */
    public static boolean stopped;
    /**
     * While true, run() skips updates but still refreshes lastTick, so paused time is never added
     * to elapsedMs.
     */
    public static boolean paused;
    public static final int[][] leftServiceTargets = {
        {-77, -70},
        {-49, -70},
        {-25, -70}
    };

    public static final int[][] rightServiceTargets = {
        {-6, -70},
        {17, -70},
        {45, -70}
    };

    public static final int[][] rallyTargets = {
        {-72, -50},
        {-16, -50},
        {40, -50}
    };
    /**
     * Time of the last update; trackBall adds the gap since it to elapsedMs before run() refreshes
     * it.
     */
    public long lastTick;
    /**
     * Added to the opponent's per-update step while it chases a target; with the default 0 only
     * the location speed counts.
     */
    public static int round;
    /**
     * Direction bits: 1 left, 2 right, 4 up, 8 down; pressKey sets them, releaseKey clears them,
     * movePlayer reads them.
     */
    public int inputMask;
    /**
     * Player pixels per update, fixed by start() from the selected location.
     */
    private int stepSize;
    public Random random = new Random();
    public int playerPoints;
    public int opponentPoints;
    public int playerGames;
    public int opponentGames;
    public int playerX;
    public int playerY;
    public int opponentX;
    public int opponentY;
    /**
     * pressKey ignores every key unless this is 0 or 1; accepted hit keys set it to 6.
     */
    public int stateTimer;
    /**
     * Set to 6 when the opponent strikes and to 20 on an opponent serve; the serve-return check in
     * moveOpponent needs 0 or 1.
     */
    public int counter;
    /**
     * Highest ballPosition[2] seen while the opponent waits to return a serve.
     */
    private int peak;
    public int pending;
    public long elapsedMs;
    /**
     * Low bit picks the serving side and bit 2 picks the server: 0 and 1 mean the player serves, 2
     * and 3 the opponent.
     */
    public int mode;
    public int state;
    public int flags;
    public Trajectory ball = new Trajectory();
    /**
     * Interception point from ball.aimAt; null until planned and reset by resetPoint for each
     * point.
     */
    public int[] opponentTarget;
    public int[] playerHitPoint;
    public int[] opponentHitPoint;
    public int[] ballPosition;
    /**
     * 0 means not yet decided, 1 means the opponent struck the ball, 2 means the ball passed more
     * than 25 px away.
     */
    public int opponentReach;
    /**
     * 0, 1 or 2, chosen by GAME_A/KEY_NUM1, FIRE or GAME_B/KEY_NUM3.
     */
    public int direction;
    public boolean dirty;
    /**
     * 1 when the player won the last point, 0 when the opponent did.
     */
    public int lastWinner;

    public final void run() {
        lastTick = System.currentTimeMillis();
        while (!stopped) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // update at most once every 40 ms
            if (System.currentTimeMillis() - lastTick > 40) {
                if (!paused && GameCanvas.isInputAllowed()) {
                    trackBall();
                    movePlayer();
                }
                lastTick = System.currentTimeMillis();
            }
        }

    }

    private void trackBall() {
        // Uses lastTick before run() refreshes it, so only time between unpaused updates is added.
        elapsedMs += System.currentTimeMillis() - lastTick;
        if (ball.started) {
            ballPosition = ball.positionAt(System.currentTimeMillis());
            // Once the ball has flown longer than it takes to reach y = 0 and the trajectory hits
            // the net, y is pinned at 0 so the ball stays on the net line.
            if (System.currentTimeMillis() - ball.startTime > ball.timeAtY(0) && ball.hitsNet) {
                ballPosition[1] = 0;
            }
            System.out.println(ballPosition[0] + "," + ballPosition[1]);
        }
        // The opponent is stepped on every update, even before the ball is started.
        moveOpponent();
    }

    public final void awardPoint(boolean toPlayer) {
        if (toPlayer) {
            ++playerPoints;
            lastWinner = 1;
        } else {
            ++opponentPoints;
            lastWinner = 0;
        }
        dirty = true;
    }

    private void moveOpponent() {
        int oldY;
        int oldX;
        if ((flags & 0x10) != 0) {
            // Kept so a standstill can be detected at the end.
            oldX = opponentX;
            oldY = opponentY;
            // Plans only when the ball comes towards the opponent's negative-y side and no target
            // exists yet; if aimAt throws ArithmeticException the target stays null and planning
            // is retried on the next update.
            if (ball.getVerticalSpeed() < 0 && ball.started && opponentTarget == null) {
                opponentReach = 0;
                try {
                    opponentTarget = ball.aimAt(opponentX, opponentY);
                    // Resetting to 16 clears the old direction bits before the new chase.
                    flags = 16;
                } catch (ArithmeticException ex) {
                }
            }
            if (opponentTarget != null) {
                // step towards the planned target, snapping when close
                if (opponentTarget[0] - opponentX > 2) {
                    // Step is round plus half the location speed, e.g. location 0 gives 7 >> 1 =
                    // 3, so 3 px per update with round 0; within 2 px the position snaps instead.
                    opponentX += round + (speedFor(GameMenuScreen.selectedLocation) >> 1);
                    flags |= 0x40;
                } else if (opponentTarget[0] - opponentX < -2) {
                    opponentX -= round + (speedFor(GameMenuScreen.selectedLocation) >> 1);
                    flags |= 0x20;
                } else if (opponentTarget[0] - opponentX < 0) {
                    opponentX = opponentTarget[0];
                    flags |= 0x20;
                } else if (opponentTarget[0] - opponentX > 0) {
                    opponentX = opponentTarget[0];
                    flags |= 0x40;
                }
                // Vertical chase works the same way, but a gap of 2 px or less, zero included,
                // snaps without setting a direction bit.
                if (opponentTarget[1] - opponentY > 2) {
                    opponentY += round + (speedFor(GameMenuScreen.selectedLocation) >> 1);
                    flags |= 0x100;
                } else if (opponentTarget[1] - opponentY < -2) {
                    opponentY -= round + (speedFor(GameMenuScreen.selectedLocation) >> 1);
                    flags |= 0x80;
                } else {
                    opponentY = opponentTarget[1];
                }
                if ((flags & 0x10) != 0) {
                    // Decides once per point, from 160 ms before the ball reaches the target's y:
                    // a ball within 25 px horizontally is struck, otherwise it is marked as
                    // missed.
                    if (!ball.hitsNet && System.currentTimeMillis() - ball.startTime > ball.timeAtY(opponentTarget[1]) - 160 && opponentReach == 0) {
                        if (Math.abs(ballPosition[0] - opponentX) < 25) {
                            opponentHitPoint = ball.positionAt(System.currentTimeMillis());
                            counter = 6;
                            opponentReach = 1;
                        } else {
                            opponentReach = 2;
                        }
                    }
                }
            } else if (state == 16 && ball.getVerticalSpeed() > 0) {
                if (opponentX - 3 > 0) {
                    opponentX -= speedFor(GameMenuScreen.selectedLocation) >> 1;
                    flags |= 0x20;
                } else if (opponentX + 3 < 0) {
                    opponentX += speedFor(GameMenuScreen.selectedLocation) >> 1;
                    flags |= 0x40;
                } else {
                    opponentX = 0;
                }
            }
            // If nothing moved this update, only the chasing bit is left, so no direction bits
            // stay set.
            if ((flags & 0x10) != 0 && oldX == opponentX && oldY == opponentY) {
                flags = 16;
            }
        } else if (flags == 2 && (counter == 0 || counter == 1) && ball.getVerticalSpeed() == 0) {
            if (peak < ballPosition[2]) {
                peak = ballPosition[2];
            } else {
                if (ballPosition[2] < 140 && (random.nextInt() & 1) == 0) {
                    opponentHitPoint = ball.positionAt(System.currentTimeMillis());
                    counter = 6;
                    flags = 4;
                }
            }
        }
    }

    private void wakeUp() {
        // Wakes a thread waiting on this object's monitor.
        synchronized (this) {
            this.notify();
        }
    }

    public final void releaseKey(int key) {
        if (key == Canvas.DOWN) {
            inputMask &= ~8;
        } else if (key == Canvas.UP) {
            inputMask &= ~4;
        } else if (key == Canvas.LEFT) {
            inputMask &= ~1;
        } else if (key == Canvas.RIGHT) {
            inputMask &= ~2;
        }
    }

    public final void stop() {
        stopped = true;
        // stopped is set first, so a woken waiter sees the loop as ended.
        wakeUp();
    }

    public final void pressKey(int key) {
        // Keys are taken only while the timer is 0 or 1, so a fresh hit blocks further input until
        // the timer runs down.
        if (stateTimer == 0 || stateTimer == 1) {
            switch (state) {
                case 1: {
                    // In state 1 FIRE starts the serve, moving to state 2.
                    if (key == Canvas.FIRE) {
                        state = 2;
                        stateTimer = 6;
                    }
                    break;
                }
                case 2: {
                    // In state 2 one of the three hit keys records the ball position as the hit
                    // point, picks direction and moves to state 4.
                    if (key == Canvas.FIRE) {
                        playerHitPoint = ball.positionAt(System.currentTimeMillis());
                        stateTimer = 6;
                        direction = 1;
                        state = 4;
                        break;
                    } else if (key == Canvas.GAME_A || key == Canvas.KEY_NUM1) {
                        playerHitPoint = ball.positionAt(System.currentTimeMillis());
                        stateTimer = 6;
                        direction = 0;
                        state = 4;
                        break;
                    } else if (key == Canvas.GAME_B || key == Canvas.KEY_NUM3) {
                        playerHitPoint = ball.positionAt(System.currentTimeMillis());
                        stateTimer = 6;
                        direction = 2;
                        state = 4;
                        break;
                    }
                    break;
                }
                case 4:
                case 16: {
                    // Keys are ignored while flags is 1 or 2, the values used while the opponent
                    // serves.
                    if ((flags == 1) || (flags == 2)) {
                        break;
                    }
                    if (key == Canvas.DOWN) {
                        inputMask |= 8;
                        break;
                    }
                    if (key == Canvas.UP) {
                        inputMask |= 4;
                        break;
                    }
                    if (key == Canvas.LEFT) {
                        inputMask |= 1;
                        break;
                    }
                    if (key == Canvas.RIGHT) {
                        inputMask |= 2;
                        break;
                    }
                    if (key == Canvas.FIRE) {
                        playerHitPoint = ball.positionAt(System.currentTimeMillis());
                        // The hit point is moved ahead by vx * 160 / PRECISION, the same 160 lead
                        // moveOpponent uses; e.g. vx = PRECISION / 4 shifts x by 40.
                        playerHitPoint[0] += ball.vx * 160 / Trajectory.PRECISION;
                        stateTimer = 6;
                        direction = 1;
                        break;
                    } else if (key == Canvas.GAME_A || key == Canvas.KEY_NUM1) {
                        playerHitPoint = ball.positionAt(System.currentTimeMillis());
                        playerHitPoint[0] += ball.vx * 160 / Trajectory.PRECISION;
                        stateTimer = 6;
                        direction = 0;
                        break;
                    } else if (key == Canvas.GAME_B || key == Canvas.KEY_NUM3) {
                        playerHitPoint = ball.positionAt(System.currentTimeMillis());
                        playerHitPoint[0] += ball.vx * 160 / Trajectory.PRECISION;
                        stateTimer = 6;
                        direction = 2;
                        break;
                    }
                    break;
                }
            }
        }
    }

    public final void start() {
        lastTick = System.currentTimeMillis();
        // Any location other than 0, 1 or 2 gives 0, leaving the player unable to move.
        stepSize = speedFor(GameMenuScreen.selectedLocation);
        stopped = false;
        // Zeroes the elapsed time.
        elapsedMs &= 0;
        // Trace: mode 2 makes nextGame switch to mode 0 with flags 16, then nextPoint flips it to
        // 1, so resetPoint places the player at (-20, 188) to serve in state 1.
        mode = 2;
        nextGame();
        nextPoint();
    }

    private void movePlayer() {
        // Bounds are checked before stepping, so the player can pass them by up to one step, e.g.
        // x 149 with step 7 becomes 156.
        if ((inputMask & 1) != 0 && playerX > -150) {
            playerX -= stepSize;
        }
        if ((inputMask & 2) != 0 && playerX < 150) {
            playerX += stepSize;
        }
        if ((inputMask & 4) != 0 && playerY > 3) {
            playerY -= stepSize;
        }
        if ((inputMask & 8) != 0 && playerY < 250) {
            playerY += stepSize;
        }
    }

    public final void nextPoint() {
        // Flips only the low bit (0 and 1, 2 and 3), changing the serving side but not the server.
        if ((mode & 1) == 1) {
            --mode;
        } else {
            ++mode;
        }
        resetPoint();
        pending = 2;
    }

    public final void resetPoint() {
        opponentTarget = null;
        this.dirty = false;
        // Modes 0 and 1: the ball is set up at the player's own position and state 1 waits for
        // FIRE; the two modes mirror each other's x positions.
        if (mode == 0) {
            opponentX = -40;
            opponentY = -188;
            playerX = 20;
            playerY = 188;
            ball.setup(playerX, playerY, playerX, playerY, 80, 650);
            state = 1;
        } else if (mode == 1) {
            opponentX = 40;
            opponentY = -188;
            playerX = -20;
            playerY = 188;
            ball.setup(playerX, playerY, playerX, playerY, 80, 650);
            state = 1;
        } else if (mode == 2) {
            opponentX = 20;
            opponentY = -188;
            playerX = -40;
            playerY = 188;
            ball.setup(opponentX, opponentY, opponentX, opponentY, 80, 650);
            flags = 1;
            counter = 20;
        } else {
            opponentX = -20;
            opponentY = -188;
            playerX = 40;
            playerY = 188;
            ball.setup(opponentX, opponentY, opponentX, opponentY, 80, 650);
            flags = 1;
            counter = 20;
        }
    }

    public final void nextGame() {
        opponentPoints = 0;
        playerPoints = 0;
        // Bit 2 set means the opponent served, so serve passes to the player (mode 0, chasing
        // flags 16); otherwise it passes to the opponent (mode 2, state 16, timer cleared);
        // nextPoint normally follows and flips the low bit.
        if ((mode & 2) != 0) {
            mode &= 0;
            flags = 16;
        } else {
            mode = 2;
            state = 16;
            stateTimer = 0;
        }
    }

    public final void consumePending() {
        // Each call also marks the display dirty; nextPoint sets this to 2.
        --pending;
        this.dirty = true;
    }

    private static int speedFor(int location) {
        switch (location) {
            case 0: {
                return 7;
            }
            case 1: {
                return 5;
            }
            case 2: {
                return 10;
            }
        }
        return 0;
    }
}
