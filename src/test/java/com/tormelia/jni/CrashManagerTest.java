/*
 * Checks JNICrashManager's handling of uncaught exceptions. A trace shorter than four frames is
 * padded at the top with "Dummy" frames. The report logged under "Crasheye" carries the user id,
 * custom data and breadcrumb. Every exception still reaches the handler that was installed before
 * the game started.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CrashManagerTest extends GameTestBase
{
	private final List<Throwable> passedOn = new ArrayList<Throwable>();

	/** The handler the crash library finds when the game starts. */
	@Override
	protected void beforeStart()
	{
		// Installed before the activity starts, so the crash manager finds this handler and passes
		// exceptions on to it; passedOn collects them.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
	}

	private static Throwable crash(int frames)
	{
		RuntimeException e = new RuntimeException("boom");
		StackTraceElement[] trace = new StackTraceElement[frames];
		for (int i = 0; i < frames; i++)
			trace[i] = new StackTraceElement("Game", "tick" + i, "Game.java", i);
		e.setStackTrace(trace);
		// Calls the current default handler, which after startup is the crash manager's.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		return e;
	}

	@Test
	public void crashesArePaddedAndReportedWithTheirContext()
	{
		JNICrashManager crashes = JNICrashManager.getInstance();
		crashes.leaveBreadcrumb("wave 3 started");
		crashes.setUserId("player-7");
		crashes.attachCustomDataImpl("level", "3");

		Throwable e = crash(1);
		assertSame(e, passedOn.get(0));
		StackTraceElement[] trace = e.getStackTrace();
		// One frame padded to four: three Dummy frames above tick0.
		assertEquals(4, trace.length);
		assertEquals("Dummy", trace[0].getClassName());
		assertEquals("Dummy", trace[2].getClassName());
		assertEquals("tick0", trace[3].getMethodName());
		String report = logs("Crasheye").get(1);
		assertTrue(report, report.contains("user=player-7") && report.contains("level=3") && report.contains("wave 3 started"));

		// Four frames stay as they are, and six keep their order with nothing cut or padded, so
		// tick0 stays first.
		assertEquals(4, crash(4).getStackTrace().length);
		assertEquals("tick0", crash(6).getStackTrace()[0].getMethodName());
		assertEquals(3, passedOn.size());
	}
}
