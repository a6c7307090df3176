package PSOL;

import javax.microedition.lcdui.Graphics;

// Plays one animation of a SpriteSheet at a position, one tick per paint.
public final class GameState {

    public int animation;
    // step of the animation on show; -1 starts the animation again at the next paint
    public int currentFrame = -1;
    // ticks left on the current step; -1 moves on at the next paint
    public int frameTimer = -1;
    // passes still to play after this one; -1 plays the animation for ever
    public int loopCount;

    private final SpriteSheet sheet;
    private int x;
    private int y;
    private boolean finished;

    public GameState(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        currentFrame = -1;
        frameTimer = -1;
        finished = false;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // true once an animation that does not loop for ever has played its last step
    public boolean isFinished() {
        return finished;
    }

    public void paint(Graphics g) {
        byte[] steps = sheet.animations[animation];
        int count = steps.length / 4;
        if (!finished && --frameTimer < 0) {
            if (++currentFrame >= count) {
                if (loopCount == 0) {
                    finished = true;
                    currentFrame = count - 1;
                } else {
                    if (loopCount > 0) {
                        loopCount--;
                    }
                    currentFrame = 0;
                }
            }
            frameTimer = steps[currentFrame * 4 + 1] - 1;
        }
        sheet.drawAnimationFrame(g, animation, currentFrame, x, y, 0, 0, 0);
    }
}
