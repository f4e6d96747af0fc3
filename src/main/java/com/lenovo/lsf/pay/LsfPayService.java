/*
 * Static client for a bound payment service, exposing pay, recharge and queryBalance. Each call
 * binds the service if needed through openServiceConnection with a one-shot observer. Once
 * onServiceConnected stores the IPayService proxy, that observer makes the remote call. Recharge
 * and balance observers are kept in contexts, keyed by business code, and a single router object
 * passed to the service sends results back to them. All state is static and shared: the proxy, the
 * pending open and close observers, and the retry counter.
 */
package com.lenovo.lsf.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.lsf.payment.IAuthenCallback;
import com.lenovo.lsf.payment.ILepayObserver;
import com.lenovo.lsf.payment.ILepayRPCObserver;
import com.lenovo.lsf.payment.IPayObserver;
import com.lenovo.lsf.payment.IPayService;
import com.lenovo.lsf.payment.model.AccountResult;
import com.lenovo.lsf.payment.model.PayString;
import com.lenovo.lsf.payment.util.Log;

import java.util.HashMap;

public class LsfPayService {
	private static final String TAG = "PK_PAYMENT";
	/**
	 * Holds the latest observer for each business code; a new recharge or balance request replaces
	 * the previous observer for that code.
	 */
	public static HashMap<String, ILepayObserver> contexts=new HashMap<String, ILepayObserver>();
	public interface IConnectionObserver{
		void onFinished();
	}
	
	private static IPayService mPayService = null;
	private static Context mContext;
	/**
	 * Decremented on each DeadObjectException across all three operations. A retry happens only
	 * while the decremented value stays above zero, so starting from 3 there are two retries.
	 */
	private static int retry_conn = 3;
 
	private static ServiceConnection mNewConnection = new ServiceConnection(){

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "start pay ServiceConnection");
			// asInterface turns the raw binder into the IPayService proxy. The pending open
			// observer runs once here and is then cleared, so a later reconnect does not run it
			// again.
			mPayService = IPayService.Stub.asInterface(service);
			if (mPayService != null){
				if (mOpenObserver != null){
					mOpenObserver.onFinished();
				}
				mOpenObserver = null;
			}
		}
		
		public void onServiceDisconnected(ComponentName name) {
			mPayService = null;
			
			if (mPayService == null)
			{
				if (mCloseObserver != null){
					mCloseObserver.onFinished();
				}
				mCloseObserver = null;
				
			}
		}
	};
	/**
	 * Set by the open and close methods that take an observer, and used once by the matching
	 * connection callback.
	 */
	private static IConnectionObserver mOpenObserver = null;
	private static IConnectionObserver mCloseObserver = null;
	
	public static boolean isOpenConnection(){
		boolean temp = false;
		
		if (mPayService != null)
			temp = true;
		return 	temp;	
	}
	
	/**
	 * Binds only to the service action inside this app's own package. No observer is notified, so
	 * the caller learns of the connection only through isOpenConnection.
	 */
	public static synchronized void openServiceConnection(Context context){
		if (context != null){
			if (mPayService == null){
				Intent newIntent = new Intent();
				newIntent.setAction("com.lenovo.lsf.payment.PaymentService");
				newIntent.setPackage(context.getApplicationInfo().packageName);
				context.bindService(newIntent, mNewConnection, Context.BIND_AUTO_CREATE);
			}		
		}
		
	}
	
	/**
	 * When already connected, the callback runs at once on the calling thread. Otherwise it is
	 * stored and runs later from onServiceConnected, and a second call made before the connection
	 * replaces the stored callback.
	 */
	public static synchronized void openServiceConnection(Context context,IConnectionObserver callback){
		if (mPayService != null){
			if (callback != null){
				callback.onFinished();
			}
		}else{
			mOpenObserver = callback;
			if (context != null){
				if (mPayService == null){
					Intent newIntent = new Intent();
					newIntent.setAction("com.lenovo.lsf.payment.PaymentService");
					
					PackageInfo packageInfo=null;
					try {
						// The lookup throws for a package that is not installed; the empty catch
						// turns that into a null packageInfo.
						packageInfo= context.getPackageManager().getPackageInfo("com.lenovo.lsf.payment", 0);
			        } catch (Exception e) {
			        }
						
					// 未安装支付服务应用时绑定本应用内的服务
					if (packageInfo == null)
						newIntent.setPackage(context.getApplicationInfo().packageName);
					else
						newIntent.setPackage("com.lenovo.lsf.payment");
					context.bindService(newIntent, mNewConnection, Context.BIND_AUTO_CREATE);
				}		
			}
		}
		
	}
	
	/**
	 * Unbinds and clears the proxy at once; an unbind failure is logged, and the proxy is still
	 * cleared.
	 */
	public static synchronized void closeServiceConnection(Context context){
		Log.i(TAG, "closeServiceConnection");
		if (context != null){
			if (mPayService != null){
				try{
					context.unbindService(mNewConnection);
				}catch(Exception e){
					Log.i(TAG, e.toString());
				}
				
				mPayService = null;
			}		
		}
	}

	/**
	 * When not connected, the callback runs at once. Otherwise it is stored for
	 * onServiceDisconnected, and the proxy is cleared right away, so isOpenConnection returns
	 * false immediately.
	 */
	public static synchronized void closeServiceConnection(Context context,IConnectionObserver callback){
		if (mPayService == null){
			if (callback != null){
				callback.onFinished();
			}
		}else{
			mCloseObserver = callback;
			if (context != null){
				if (mPayService != null){
					context.unbindService(mNewConnection);
				}
			}
			mPayService = null;
		}		
	}
	
	/**
	 * Delivers the code on a new thread so the caller is not blocked; only an observer that is an
	 * IPayObserver receives payResult.
	 */
	private static void callback(Object observer,String code){
			 new Thread() {
		            public void run() {
	                    try {
	                        if (observer instanceof IPayObserver) {
	                            ((IPayObserver)observer).payResult(code);
	                        }
	                    } catch (RemoteException e) {
	                        Log.e(TAG, e.toString());
	                    }
		            }
		     }.start();	
	}
	
	public static void pay(final Context context,final String paramString,final IPayObserver observer,final IAuthenCallback authenCB) {
		mContext = context;
		openServiceConnection(context,new IConnectionObserver() {

			@Override
			public void onFinished() {
				// SCU-0002 is reported when the connection finished without a proxy. SCU-0003 is
				// reported when the remote call fails with a non-binder error or the retries run
				// out.
				if(mNewConnection != null && mPayService != null) {
					try{
						mPayService.pay(paramString, observer, authenCB);
						Log.i(TAG, "closeServiceConnection");
					}catch(DeadObjectException e){
						Log.e(TAG, "111"+e.toString(), e);
						// After a dead binder, the proxy is dropped and the whole request repeats
						// after a 200 ms pause, which rebinds through openServiceConnection.
						try {Thread.sleep(200);} catch (InterruptedException t) {}
						if (--retry_conn>0){
							Log.e(TAG, "retry times:"+ retry_conn);
							mPayService = null;
							pay(context, paramString,observer,authenCB);
						}else{
							Log.e(TAG, "222"+e.toString(), e);
							callback(observer,"SCU-0003");
						}
					}catch(Exception e){
						Log.e(TAG, e.toString(), e);	
						callback(observer,"SCU-0003");
					}
				}else{
					Log.i(TAG, "pay --> ServiceConnection is no Connection");
					callback(observer,"SCU-0002");
				}
			}
			
		});
	}

	public static void recharge(final Context context,final String paramString,final ILepayObserver observer,final IAuthenCallback authenCB) {
		mContext = context;
		String methodCode = PayString.BUSINESS_RECHARGE;
		// Registered before binding so that the result router can find this observer when the
		// service answers.
		contexts.put(methodCode, observer);
		openServiceConnection(context,new IConnectionObserver() {

			@Override
			public void onFinished() {
				if(mNewConnection != null && mPayService != null) {
					try{
						// Passes the shared router instead of the caller's observer, so the answer
						// returns through getResult keyed by business code.
						mPayService.recharge(methodCode,paramString,getILepayRPCObserverimpl(),authenCB);
						Log.i(TAG, "closeServiceConnection");
					}catch(DeadObjectException e){
						Log.e(TAG, "111"+e.toString(), e);
						try {Thread.sleep(200);} catch (InterruptedException t) {}
						if (--retry_conn>0){
							Log.e(TAG, "retry times:"+ retry_conn);
							mPayService = null;
							recharge(context, paramString,observer,authenCB);
						}else{
							Log.e(TAG, "222"+e.toString(), e);
							callback(observer,"SCU-0003");
						}
					}catch(Exception e){
						Log.e(TAG, e.toString(), e);	
						callback(observer,"SCU-0003");
					}
				}else{
					Log.i(TAG, "pay --> ServiceConnection is no Connection");
					callback(observer,"SCU-0002");
				}
			}
			
		});
	}

	public static void queryBalance(Context context,final String paramString,final ILepayObserver observer,final IAuthenCallback authenCB) {
		mContext = context;
		String methodCode = PayString.BUSINESS_QUERY_BALANCE;
		contexts.put(methodCode, observer);
		openServiceConnection(context,new IConnectionObserver() {

			@Override
			public void onFinished() {
				if(mNewConnection != null && mPayService != null) {
					try{
						// The balance arrives as a string through the same router, which wraps it
						// in AccountResult.
						mPayService.queryBalance(PayString.BUSINESS_QUERY_BALANCE,paramString,getILepayRPCObserverimpl(),authenCB);
					}catch(DeadObjectException e){
						Log.e(TAG, "111"+e.toString(), e);
						try {Thread.sleep(200);} catch (InterruptedException t) {}
						if (--retry_conn>0){
							Log.e(TAG, "retry times:"+ retry_conn);
							mPayService = null;
							queryBalance(context, paramString,observer,authenCB);
						}else{
							Log.e(TAG, "222"+e.toString(), e);
							callback(observer,"SCU-0003");
						}
					}catch(Exception e){
						Log.e(TAG, e.toString(), e);	
						callback(observer,"SCU-0003");
					}
				}else{
					Log.i(TAG, "pay --> ServiceConnection is no Connection");
					callback(observer,"SCU-0002");
				}
			}
			
		});
	}
	private static ILepayRPCObserverimpl iLepayRPCObserverimpl;
	/**
	 * Lazily creates one router that every recharge and balance call reuses.
	 */
	public static ILepayRPCObserver getILepayRPCObserverimpl(){
		if(iLepayRPCObserverimpl!=null){
			return iLepayRPCObserverimpl;
		}else{
			iLepayRPCObserverimpl=new ILepayRPCObserverimpl();
			return iLepayRPCObserverimpl;
		}
	}
	// 按业务编号把服务端结果分发给对应的观察者："1" 充值，"2" 查询余额
	private static class ILepayRPCObserverimpl extends ILepayRPCObserver.Stub {
		
		@Override
		public void getResult(String business_Name,
				String resultString) throws RemoteException {
			// business_Name must be a decimal number, or parseInt throws NumberFormatException,
			// and values other than 1 and 2 are ignored. A recharge result reaches its observer as
			// null, while a balance result is parsed into AccountResult.
			int type=Integer.parseInt(business_Name);
			switch(type){
				case 1:
					contexts.get(PayString.BUSINESS_RECHARGE).getResult(null);
					break;
				case 2:
					contexts.get(PayString.BUSINESS_QUERY_BALANCE).getResult(new AccountResult(resultString));
					break;
					
			}
		}
	}
}
