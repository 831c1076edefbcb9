package com.draratro.pwsmanager.easing;

/**
 * Cubic tween curves. change is the total change, so time equal to duration yields start plus
 * change.
 */
public class Cubic implements Easing {

    @Override
    public double easeOut(double time, double start, double change, double duration) {
        return change * ((time = time / duration - 1) * time * time + 1) + start;
    }

    @Override
    public double easeIn(double time, double start, double change, double duration) {
        return change * (time /= duration) * time * time + start;
    }

    @Override
    public double easeInOut(double time, double start, double change, double duration) {
        if ((time /= duration / 2) < 1)
            return change / 2 * time * time * time + start;
        return change / 2 * ((time -= 2) * time * time + 2) + start;
    }
}
