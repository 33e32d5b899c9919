/*
 * Counts down, once per second, a value on each order in a shared list, and removes an order when
 * its value reaches zero. countDown cancels any earlier timer and schedules one task for one
 * second ahead. That task decrements every order, removes the finished ones, and then calls
 * countDown again, so the loop keeps going until the list is empty. The list is changed in place
 * on the timer thread.
 */
package com.solnemex.android.beauty.beauty_utils;

import com.solnemex.android.beauty.entity.Order;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CountDownResponseForNewOrderTask
{
	private static CountDownResponseForNewOrderTask uniqueInstance = null;

	Timer timer;

	private CountDownResponseForNewOrderTask()
	{

	}

	/**
	 * Lazily creates the single shared instance on first call.
	 */
	public static CountDownResponseForNewOrderTask getInstance()
	{
		if (uniqueInstance == null)
		{
			uniqueInstance = new CountDownResponseForNewOrderTask();
		}
		return uniqueInstance;
	}

	public void countDown(List<Order> orders) {
		if (timer != null)
		{
			timer.cancel();
		}
		TimerTask task = new TimerTask() {
			public void run() {
				for (int i=0; orders != null && i < orders.size(); i++ ) {
					Order order = orders.get(i);
					order.setDownCountValue(order.getDownCountValue() - 1);
					if (order.getDownCountValue() <= 0) {
						// Stepping i back after a removal keeps the next order, which has shifted
						// into slot i, from being skipped.
						orders.remove(i);
						i--;
					}
				}
				countDown(orders);
			}
		};
		// A null or empty list schedules nothing, which ends the loop.
		if (orders != null && orders.size() > 0) {
			timer = new Timer();
			timer.schedule(task, 1 * 1000);
		}
	}
}
