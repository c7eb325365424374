/*
 * Runs purchases against an IInAppBillingService binder that Robolectric hands out for the store's
 * billing bind intent, registered in beforeStart. The binder reports gems.big and coins.pack as
 * owned in-app items, answers buy requests with buyResponse and records each consumed token. Tests
 * call JNIStore as the engine would and feed buy results back as activity results with request
 * code 32459. They then compare the engine's purchase and restore log lines.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Purchases with the store's billing service connected: a test's own binder. */
public class StorePurchaseTest extends GameTestBase
{
	/**
	 * The RESPONSE_CODE that getBuyIntent returns; billingErrorsReachTheEngine sets 3 for one
	 * purchase and then puts it back to 0.
	 */
	private int buyResponse = 0;
	/**
	 * In-app SKUs that getPurchases lists, each with purchase token "token-" plus the SKU.
	 */
	private final ArrayList<String> owned = new ArrayList<String>(Arrays.asList("gems.big", "coins.pack"));
	/**
	 * Tokens passed to consumePurchase, in call order, so a repeated consume would show as a
	 * duplicate.
	 */
	private final List<String> consumed = new ArrayList<String>();

	/** The store's billing service as a test's own binder. */
	private class Billing extends IInAppBillingService.Stub
	{
		public int isBillingSupported(int version, String pkg, String type) { return 0; }
		public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) { return null; }
		public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", buyResponse);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent("store.BUY"), 0));
			return bundle;
		}
		public Bundle getPurchases(int version, String pkg, String type, String token)
		{
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			// Only the "inapp" type lists owned items; any other type gets two empty lists.
			if (type.equals("inapp"))
				for (String sku : owned)
				{
					data.add(purchase(sku, "token-" + sku));
					// One empty signature per purchase keeps the signature list index-aligned with
					// the data list.
					signatures.add("");
				}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}
		public int consumePurchase(int version, String pkg, String token) { consumed.add(token); return 0; }
		public int stub(int version, String pkg, String type) { return 0; }
		public Bundle getBuyIntentToReplaceSkus(int v, String pkg, List<String> old, String sku, String type, String payload) { return null; }
		public Bundle getBuyIntentExtraParams(int v, String pkg, String sku, String type, String payload, Bundle extra) { return null; }
		public Bundle getPurchaseHistory(int v, String pkg, String type, String token, Bundle extra) { return null; }
		public int isBillingSupportedExtraParams(int v, String pkg, String type, Bundle extra) { return 0; }
	}

	private static String purchase(String sku, String token)
	{
		return "{\"orderId\":\"order-" + sku + "\",\"packageName\":\"com.flaregames.fieldrunners\",\"productId\":\"" + sku
				+ "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
	}

	@Override
	protected void beforeStart()
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Billing"), new Billing());
	}

	/**
	 * Keeps only the engine's onPurchase… and restore… lines, dropping lifecycle entries such as
	 * setJavaThread and resume.
	 */
	private List<String> storeLog()
	{
		List<String> lines = engineLog();
		lines.removeIf(line -> !line.startsWith("onPurchase") && !line.startsWith("restore"));
		return lines;
	}

	@Test
	public void purchaseCompletesAndIsConsumedOnceVerified() throws Exception
	{
		// Waits until the billing processor has read getPurchases, so gems.big is known to be
		// owned before any purchase.
		idleUntil(() -> activity.getBillingProcessor().listOwnedProducts().contains("gems.big"));
		JNIStore store = JNIStore.getInstance();
		// Gems.Big, whose lowercase SKU is already owned, answers 0. A SKU that isn't owned
		// answers 1 and waits for the activity result below.
		assertEquals(0, (int) callFromEngine(() -> store.doPurchase("Gems.Big", 8)));
		assertEquals(1, (int) callFromEngine(() -> store.doPurchase("android.test.purchased", 9)));

		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", purchase("android.test.purchased", "tok-9"));
		result.putExtra("INAPP_DATA_SIGNATURE", "");
		// Delivers the buy flow's result with request code 32459, carrying purchase JSON for
		// android.test.purchased with token tok-9.
		shadowOf(activity).callOnActivityResult(32459, Activity.RESULT_OK, result);
		// The purchase is consumed only after the engine reports it verified, and then exactly
		// once, so consumed is just tok-9.
		store.onPurchaseVerified(true);
		assertEquals(Arrays.asList("tok-9"), consumed);

		store.restorePurchases();
		List<String> log = storeLog();
		// Sorted so the check doesn't depend on the order of the purchase and restore lines.
		// android.test.purchased gets no restore line because getPurchases lists only the owned
		// field.
		log.sort(null);
		assertEquals(Arrays.asList("onPurchaseSuccessful android.test.purchased tok-9 com.flaregames.fieldrunners.googleplay 9",
				"restorePurchase coins.pack  ", "restorePurchase gems.big  "), log);
	}

	@Test
	public void billingErrorsReachTheEngine() throws Exception
	{
		// Waits for initialization so doPurchase reaches the binder's getBuyIntent.
		idleUntil(() -> activity.getBillingProcessor().isInitialized());
		JNIStore store = JNIStore.getInstance();
		store.onBillingError(2, null);
		buyResponse = 3;
		assertEquals(1, (int) callFromEngine(() -> store.doPurchase("Gems.Small", 1)));
		buyResponse = 0;
		for (int code : new int[] {1, 6})
		{
			// Each pass buys with id 1 + code, so code 1 gives id 2 and code 6 gives id 7. A
			// cancelled activity result then carries that code.
			assertEquals(1, (int) callFromEngine(() -> store.doPurchase("Gems.Small", 1 + code)));
			shadowOf(activity).callOnActivityResult(32459, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", code));
		}
		// Response code 1 shows as a cancel with the purchase id 2, and code 6 shows as a failure
		// with the error's text.
		assertEquals(Arrays.asList("onPurchaseFailed Gems.Small Unknown IAP error 101", "onPurchaseCanceled Gems.Small 2",
				"onPurchaseFailed Gems.Small Fatal error during the API action"), storeLog());
	}
}
