/*
 * Checks that TaskScheduler drops cancelled tasks and reports isScheduled only while a task is
 * pending. Also checks that DateTime parses xsd:dateTime text with a zone, an offset or neither,
 * compares instants, and prints in UTC with milliseconds.
 */
package com.brivavex.rcs.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskSchedulerTest {

	@Test
	public void scheduledUntilStartedOrCancelled() throws Exception {
		TaskScheduler scheduler = new TaskScheduler();
		AtomicInteger cancelledRuns = new AtomicInteger();
		// Both the schedule and the scheduleTimeout tasks would bump the counter if they ever ran,
		// so a count of 0 later proves both were cancelled.
		scheduler.schedule(ThreadUtils.newThread(cancelledRuns::incrementAndGet), 1);
		scheduler.scheduleTimeout(ThreadUtils.newThread(cancelledRuns::incrementAndGet), 1);
		assertTrue(scheduler.isScheduled());
		scheduler.cancel();
		assertFalse(scheduler.isScheduled());

		CountDownLatch ran = new CountDownLatch(1);
		scheduler.schedule(ScheduledTask.wrap(ran::countDown), 0);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// Once its task has run, the scheduler reports nothing pending.
		assertFalse(scheduler.isScheduled());
		// a thread due after the cancelled ones has started: theirs would have before
		CountDownLatch later = new CountDownLatch(1);
		scheduler.schedule(ScheduledTask.wrap(later::countDown), 1);
		assertTrue(later.await(10, TimeUnit.SECONDS));
		assertEquals(0, cancelledRuns.get());
	}

	@Test
	public void dateTimeReadsZonesAndFractions() {
		DateTime utc = DateTime.parse("2015-03-01T10:00:00Z");
		// 2015-03-01T00:00Z is 1425168000 seconds; adding 10 hours (36000 s) gives 1425204000 s,
		// which is 1425204000000 ms.
		assertEquals(1425204000000L, utc.getTimeMillis());
		assertEquals(0, utc.compareTo(DateTime.parse("2015-03-01T12:00:00+02:00")));
		// With no zone the text is read as UTC, as the Z in the printed form shows, and .25
		// becomes 250 ms.
		DateTime later = DateTime.parse("2015-03-01T10:00:00.25");
		assertTrue(later.compareTo(utc) > 0);
		assertEquals("2015-03-01T10:00:00.250Z", later.toString());
		assertEquals(utc, DateTime.parse(utc.toString()));
		try {
			DateTime.parse("1 March 2015");
			throw new AssertionError("Parsed a date that is no dateTime");
		} catch (IllegalArgumentException expected) {
			// expected
		}
	}
}
