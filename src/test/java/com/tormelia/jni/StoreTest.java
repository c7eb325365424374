/*
 * Exercises JNIStore with no billing service to bind. doPurchase answers 2, restore and a billing
 * error do nothing the engine logs, and debug mode reads back as set. The engine log gains only
 * isDistribution after the startup entries.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** Without the store's billing service the billing processor never initializes: unpaid. */
public class StoreTest extends GameTestBase
{
	@Test
	public void withoutTheStoreAPurchaseHasNoConnection() throws Exception
	{
		JNIStore store = JNIStore.getInstance();
		assertEquals(2, (int) callFromEngine(() -> store.doPurchase("Gems.Small", 1)));
		store.restorePurchases();
		store.onBillingError(3, null);
		store.setDebugMode(true);
		assertTrue(store.getDebugMode());
		assertEquals(Arrays.asList("setJavaThread", "resume", "isDistribution"), engineLog());
	}
}
