/*
 * Bridges native game code to the in-app billing library, whose callbacks arrive through the
 * IBillingHandler methods. doPurchase records the product and native transaction id in
 * currentTransaction and starts the purchase. The callbacks read that record to report success,
 * cancellation or failure back to native code. onPurchaseVerified consumes the product and clears
 * the record, and onBillingError also clears it.
 */
package com.tormelia.jni;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.tormelia.game.GameActivity;

import java.util.HashMap;
import java.util.List;

public class JNIStore implements BillingProcessor.IBillingHandler {
	
	protected boolean 		_storeInitialized = false;
	protected boolean		_storeAvailable = false;
	private boolean      _debugMode = false;
	
	protected enum ePurchaseResult
	{
	  kPurchaseState_Success, 
	  kPurchaseState_Cancelled, 
	  kPurchaseState_NoConnection
	}
		
	protected enum eTransactionState
	{
	  kTransactionState_PurchaseBegin, 
	  kTransactionState_Successful, 
	  kTransactionState_Failed, 
	  kTransactionState_Cancelled, 
	  kTransactionState_Restored, 
	  kTransactionState_ItemInfoUpdated, 
	  kTransactionState_CannotConnectMarket, 
	  kTransactionState_ConnectionAttempting, 
	  kTransactionState_Refunded
	}
	
	/**
	 * Created lazily by getInstance through the protected no-argument constructor.
	 */
	private static JNIStore _instance = null;
	
	protected JNIStore()
	{		
	}
	
	
	public static JNIStore getInstance()
	{
		if (_instance == null) {
			_instance = new JNIStore();
		}
		return _instance;
	}
	
	
	
	public JNIStore(GameActivity activity)
	{
		_activity = activity;
	}
	
	public void initializeStore(String[] inItems)
	{
	}
	
	@Override
	public void onBillingInitialized() {
		// need to resolve any existing purchases
        GameActivity activity = GameActivity.getInstance();
        BillingProcessor bp = activity.getBillingProcessor();
		
		// Owned purchases are listed only once they have been loaded from the billing service.
		if(bp.loadOwnedPurchasesFromGoogle()) {
			List<String> products = bp.listOwnedProducts();
			resolveUnconsumedPurchases(products);
		}
	}


	@Override
	public void onProductPurchased(String productId,
			TransactionDetails details) {
		String token = details.purchaseInfo.purchaseData.purchaseToken;
		
		// The product reported to native code comes from currentTransaction, not from the
		// productId argument, so a purchase must first have been started by doPurchase.
		onPurchaseSuccessful(currentTransaction.productId, token, "com.flaregames.fieldrunners.googleplay", currentTransaction.transactionId);
	}

	/**
	 * Keyed by the billing library's error codes; getErrorMessage turns a code with no entry, such
	 * as 9, into "Unknown IAP error 9".
	 */
	private static HashMap<Integer, String> errorMessages = new HashMap<Integer,String>(){{
		put(1, "User pressed back or canceled a dialog");
		put(2, "Network connection is down");
		put(3, "Billing API version is not supported for the type requested");
		put(4, "Requested product is not available for purchase");
		put(5, "Developer error");
		put(6, "Fatal error during the API action");
		put(7, "Failure to purchase since item is already owned");
		put(8, "Failure to consume since item is not owned");
	}};
	
	
	@Override
	public void onBillingError(int errorCode, Throwable detailedException) {
		if (currentTransaction == null) {
			JNICrashManager.getInstance().leaveBreadcrumb("Billing error " + errorCode);
		} else {		
			// Code 1 goes to the cancel callback with the transaction id; any other code goes to
			// the failure callback with its message, for example 2 with "Network connection is
			// down".
			if (errorCode == 1) {	// user canceled!
				onPurchaseCanceled(currentTransaction.productId, currentTransaction.transactionId);
			} else {
				String errorMessage = getErrorMessage(errorCode);
				onPurchaseFailed(currentTransaction.productId, errorMessage);
			}
		}
		
		cleanup();
	}
	
	private String getErrorMessage(int errorCode) {
		return errorMessages.containsKey(errorCode) ? errorMessages.get(errorCode) : "Unknown IAP error " + errorCode;
	}

	@Override
	public void onPurchaseHistoryRestored() {
	}

	private void resolveUnconsumedPurchases(List<String> products) {
		if (!products.isEmpty()) {
			GameActivity activity = GameActivity.getInstance();
			activity.getBillingProcessor();
			
			for(String s : products) {
				
				
			}
		}
	}
	
	private ePurchaseResult getPurchaseResult(TransactionDetails transactionInfo) {
		ePurchaseResult result;
		
		// A missing record counts as cancelled, and so do refunded and any other non-success
		// state; only PurchasedSuccessfully maps to success.
		if (transactionInfo == null) {
			result = ePurchaseResult.kPurchaseState_Cancelled;
		} else {
		
			switch (transactionInfo.purchaseInfo.purchaseData.purchaseState) {
				case Canceled:
					result = ePurchaseResult.kPurchaseState_Cancelled;
					break;
				case PurchasedSuccessfully:
					result = ePurchaseResult.kPurchaseState_Success;
					break;
				case Refunded:
				default:
					result = ePurchaseResult.kPurchaseState_Cancelled;
			}
		}
		
		return result;
	}
	
	
	public native void onPurchaseCanceled(String productId, int transactionId);
	public native void onPurchaseFailed(String productId, String message);
	public native void onPurchaseSuccessful(String productId, String receipt, String payload, int transactionId);
	public native void onBillingItemsUpdated(String[] productIds);
	public native void restorePurchase(String productId, String receipt, String payload);
	
	private class TransactionData {
		private int transactionId;
		private String productId;		
		
		public TransactionData(String pId, int tId) {
			productId = pId;
			transactionId = tId;
		}
	}
	
	private TransactionData currentTransaction;
	public int doPurchase(String inProductID, int inTransactionID) {
	  JNICrashManager.getInstance().leaveBreadcrumb("Purchasing IAP " + inProductID);
	  
	  GameActivity activity = GameActivity.getInstance();
	  BillingProcessor bp = activity.getBillingProcessor();
	  
	  // The billing calls use the lowercased id, while the id as given is kept for the callbacks
	  // to native code.
	  String lowercaseProductID = inProductID.toLowerCase();
	  int returnCode;
		  
	  if (bp.isInitialized() && bp.isOneTimePurchaseSupported()) {
		  currentTransaction = new TransactionData(inProductID, inTransactionID);
		  bp.purchase(activity, lowercaseProductID);
		  TransactionDetails tData = bp.getPurchaseTransactionDetails(lowercaseProductID);
	      // The result is the enum's ordinal: 0 for success, 1 for cancelled, 2 for no connection;
	      // a processor that is not ready or lacks one-time purchases returns 2.
	      returnCode = getPurchaseResult(tData).ordinal();
	  } else {
		  // not available
		  returnCode = ePurchaseResult.kPurchaseState_NoConnection.ordinal();
	  }
	  
	  return returnCode;
	}

	public void onPurchaseVerified(boolean inVerified) {
		  if(inVerified) {
		      GameActivity activity = GameActivity.getInstance();
		      BillingProcessor bp = activity.getBillingProcessor();
			  
			  // Uses currentTransaction, so this must come before cleanup and after doPurchase;
			  // the product is consumed only when native code confirms verification.
			  bp.consumePurchase(currentTransaction.productId.toLowerCase()); 
		  }
		  
		  cleanup();
	}

	
	public void restorePurchases() {
		  GameActivity activity = GameActivity.getInstance();
		  BillingProcessor bp = activity.getBillingProcessor();
		  if(bp.isInitialized() && bp.loadOwnedPurchasesFromGoogle()) {
			  List<String> products = bp.listOwnedProducts();
			  // Each owned product is reported, with an empty receipt and payload.
			  for(String s : products) {
				  restorePurchase(s, "", "");
			  }
		  }
	}

	
	
	
	private void cleanup() {
		currentTransaction = null;
	}
	

	
	
	protected GameActivity _activity;
	
	public boolean getDebugMode()
	{
		// True only when the build is not a distribution build and debug mode has been set.
		return !JNIFunctions.isDistribution() && _debugMode;
	}
	
	public void setDebugMode(boolean inDebugMode)
	{
  	_debugMode = inDebugMode;		
	}
}
