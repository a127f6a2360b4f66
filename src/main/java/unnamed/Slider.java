/*
 * Steps a sprite through one column of frame entries in Sprite.frameData by game time and exposes
 * the current frame's first value as position. reset either starts a column at once or queues it.
 * advance then walks the frames whose durations have elapsed, applies the end rule for the mode
 * chosen by setDirection, and switches to a queued column when a round ends. Inactive sliders keep
 * a fixed position and column -1.
 */
package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;

public final class Slider {
    public Sprite sprite;
    public int cursor;
    public int position;
    public boolean active;
    public int startIndex;
    public int speed;
    public int column;
    public int tick;
    public int step;
    public int mode;
    public int restIndex;
    public int phase;
    public int restCursor;
    public boolean finished;

    /**
     * When active, baseX is used as the column index and runs in mode 1 from frame 0; when
     * inactive it becomes the position.
     */
    public Slider(Sprite sprite, int baseX, boolean active) {
        this.sprite = sprite;
        this.active = active;
        if (active) {
            reset(baseX, 1, 0, true);
        } else {
            this.column = -1;
            this.position = baseX;
        }
        if (sprite != null) {
            setAnchor(0, 0);
        }
        // Set after reset, which clears finished, so a new slider always starts out finished.
        this.finished = true;
    }

    private void setAnchor(int index, int y) {
        this.startIndex = index;
        this.speed = y;
    }

    /**
     * step is the index change per frame: +1 for modes 0 to 2, -1 for modes 3 and 4, and 0 for any
     * other mode; bounce later flips it.
     */
    public final void setDirection(int m) {
        this.mode = m;
        switch (m) {
            case 0: // ANIM_FORWARD
            case 1: // ANIM_FORWARD_LOOP
            case 2: // ANIM_BOUNCE
                this.step = 1;
                break;
            case 3: // ANIM_REVERSE
            case 4: // ANIM_REVERSE_LOOP
                this.step = -1;
                break;
            default:
                this.step = 0;
                break;
        }
    }

    public final void reset(int col, int mode, int idx, boolean immediate) {
        this.finished = false;
        if (immediate) {
            // -1 means no column is queued, so an immediate reset drops any pending request.
            this.restIndex = -1;
            this.column = col;
            this.cursor = idx;
            this.tick = GameMidlet.getGame().getGameTime();
            setDirection(mode);

            // Each column has two ints starting at header[4]: its frames' start offset, then its
            // frame count. Each frame takes three ints: position first, duration second.
            int colBase = sprite.getHeader()[4] + column * 2;
            int colStart = Sprite.frameData[colBase + 0];

            this.position = Sprite.frameData[colStart + idx * 3 + 0];
            return;
        }

        // Deferred: remembered and applied once the current run ends.
        this.restIndex = col;
        this.phase = mode;
        this.restCursor = idx;
    }

    public final void advance() {
        if (!active) return;

        int now = GameMidlet.getGame().getGameTime();
        int gs = step;

        int colBase = sprite.getHeader()[4] + column * 2;
        int colSize = Sprite.frameData[colBase + 1];
        int colStart = Sprite.frameData[colBase + 0];
        int idx = cursor;

        // The loop consumes every frame that has already elapsed in one call.
        while (true) {
            int frameDur = Sprite.frameData[colStart + idx * 3 + 1];
            int nextTick = tick + frameDur;
            // Comparing the difference rather than the two times keeps working when game time
            // wraps past the int range.
            if (nextTick - now > 0) {
                // Not ready yet.
                this.cursor = idx;
                this.position = Sprite.frameData[colStart + idx * 3 + 0];
                return;
            }

            idx += gs;

            boolean finishedRound = false;
            switch (mode) {
                case 0: // ANIM_FORWARD
                    // Forward loop, for example: with 4 frames, index 3 steps to 4 and wraps to 0.
                    if (idx >= colSize) {
                        idx = colSize - 1;
                        finishedRound = true;
                        finished = true;
                    }
                    break;
                case 1: // ANIM_FORWARD_LOOP
                    if (idx >= colSize) {
                        idx = 0;
                        finishedRound = true;
                    }
                    break;
                case 2: // ANIM_BOUNCE
                    // With 3 frames, index 1 moving down reaches 0, so it stays at 0 and step
                    // becomes +1.
                    if (idx <= 0) {
                        idx = 0;
                        gs = 1;
                        step = gs;
                        finishedRound = true;
                    } else if (idx >= colSize - 1) {
                        idx = colSize - 1;
                        gs = -1;
                        step = gs;
                        finishedRound = true;
                    }
                    break;
                case 3: // ANIM_REVERSE
                    if (idx < 0) {
                        idx = 0;
                        finishedRound = true;
                        finished = true;
                    }
                    break;
                case 4: // ANIM_REVERSE_LOOP
                    if (idx < 0) {
                        idx = colSize - 1;
                        finishedRound = true;
                    }
                    break;
                default:
                    finishedRound = true;
                    break;
            }

            // A queued column takes over only at the end of a round, and reset clears restIndex.
            if (finishedRound && restIndex != -1) {
                reset(restIndex, phase, restCursor, true);
                return;
            }

            // Advancing by the frame duration rather than jumping to now keeps frame start times
            // from drifting.
            tick = nextTick;
        }
    }
}
