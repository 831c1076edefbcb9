package com.draratro.pwsmanager.easing;

/**
 * The base interface for a tween function
 */
public interface Easing {

	/**
	 * Ease out.
	 *
	 * @param time the time
	 * @param start the start
	 * @param change the total change
	 * @param duration the duration
	 * @return the double
	 */
	public abstract double easeOut(double time, double start, double change,
			double duration);

	/**
	 * Ease in.
	 *
	 * @param time the time
	 * @param start the start
	 * @param change the total change
	 * @param duration the duration
	 * @return the double
	 */
	public abstract double easeIn(double time, double start, double change,
			double duration);

	/**
	 * Ease in out.
	 *
	 * @param time the time
	 * @param start the start
	 * @param change the total change
	 * @param duration the duration
	 * @return the double
	 */
	public abstract double easeInOut(double time, double start, double change,
			double duration);

}
