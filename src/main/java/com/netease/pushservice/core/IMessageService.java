/*
 * The push service's remote interface, written out by hand in the form the AIDL tool gives for
 * IMessageService.aidl.
 */
package com.netease.pushservice.core;

public interface IMessageService extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			com.netease.pushservice.core.IMessageService {
		/**
		 * Interface token: Proxy writes it first in every call, onTransact checks it with
		 * enforceInterface, and asInterface uses it to look for a local implementation, so both
		 * processes must hold the same string.
		 */
		private static final java.lang.String DESCRIPTOR = "com.netease.pushservice.core.IMessageService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
			// object itself to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.netease.pushservice.core.IMessageService interface,
		 * generating a proxy if needed.
		 */
		public static com.netease.pushservice.core.IMessageService asInterface(
				android.os.IBinder obj) {
			// A null binder gives null rather than a proxy, so callers must check the result.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// Same process: the binder is the implementation itself, so calls go straight to it
			// without any parcels.
			if (((iin != null) && (iin instanceof com.netease.pushservice.core.IMessageService))) {
				return ((com.netease.pushservice.core.IMessageService) iin);
			}
			// Other process: each call on the returned proxy becomes a transact on obj.
			return new com.netease.pushservice.core.IMessageService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			// The Stub is its own binder; a Proxy returns the remote one instead.
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
				int flags) throws android.os.RemoteException {
			// Each case must read arguments in exactly the order the matching Proxy method writes
			// them, or values shift into the wrong parameters.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_register: {
				// Reads the token Proxy wrote first and throws SecurityException when it differs,
				// leaving the read position at the first argument.
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				java.lang.String _arg1 = data.readString();
				java.lang.String _arg2 = data.readString();
				java.lang.String _arg3 = data.readString();
				// readHashMap needs a class loader for Parcelable or Serializable values inside
				// the map; the Stub's own loader is used, so those classes must be visible to it.
				java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
				java.util.Map _arg4 = data.readHashMap(cl);
				this.register(_arg0, _arg1, _arg2, _arg3, _arg4);
				// The no-exception header must come first in the reply, since Proxy's
				// readException reads it before any result.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isRegistered: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				boolean _result = this.isRegistered(_arg0);
				reply.writeNoException();
				// Booleans travel as an int; Proxy treats any non-zero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_bindAccount: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				java.lang.String _arg1 = data.readString();
				java.lang.String _arg2 = data.readString();
				java.lang.String _arg3 = data.readString();
				java.lang.String _arg4 = data.readString();
				java.lang.String _arg5 = data.readString();
				java.lang.String _arg6 = data.readString();
				java.lang.String _arg7 = data.readString();
				// Read from an int: any non-zero value counts as true.
				boolean _arg8 = (0 != data.readInt());
				java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
				java.util.Map _arg9 = data.readHashMap(cl);
				// Order here is eight strings, the flag, then the map, matching Proxy.bindAccount.
				this.bindAccount(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8,
						_arg9);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_cancelBind: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				java.lang.String _arg1 = data.readString();
				java.lang.String _arg2 = data.readString();
				this.cancelBind(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendMessage: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				java.lang.String _arg1 = data.readString();
				java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
				java.util.Map _arg2 = data.readHashMap(cl);
				this.sendMessage(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_reportInfo: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0 = data.readString();
				java.lang.String _arg1 = data.readString();
				java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
				java.util.Map _arg2 = data.readHashMap(cl);
				this.reportInfo(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isConnected: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isConnected();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Codes not listed here fall to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side view of a service in another process: each method packs its arguments, calls
		 * transact and unpacks the reply.
		 */
		private static class Proxy implements com.netease.pushservice.core.IMessageService {
			/**
			 * Remote binder every call goes through; asBinder hands it out.
			 */
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void register(java.lang.String msgId, java.lang.String domain,
					java.lang.String appKey, java.lang.String productVersion, java.util.Map params)
					throws android.os.RemoteException {
				// Both parcels come from a pool; the finally block returns them even when transact
				// or readException throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					// Token first, then the arguments in the order onTransact reads them.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msgId);
					_data.writeString(domain);
					_data.writeString(appKey);
					_data.writeString(productVersion);
					// Every map value must be a type Parcel can write, or writeMap throws before
					// the call is sent.
					_data.writeMap(params);
					// Flags 0 makes the call synchronous: this thread waits until the service's
					// onTransact finishes.
					mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
					// Rethrows any exception the service wrote into the reply; on success it only
					// skips the header.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isRegistered(java.lang.String domain) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(domain);
					mRemote.transact(Stub.TRANSACTION_isRegistered, _data, _reply, 0);
					_reply.readException();
					// The result follows the exception header, so it is read only after
					// readException.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void bindAccount(java.lang.String msgId, java.lang.String account,
					java.lang.String domain, java.lang.String productKey,
					java.lang.String productVersion, java.lang.String signature,
					java.lang.String nonce, java.lang.String expireTime, boolean isLogined,
					java.util.Map params) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msgId);
					_data.writeString(account);
					_data.writeString(domain);
					_data.writeString(productKey);
					_data.writeString(productVersion);
					_data.writeString(signature);
					_data.writeString(nonce);
					_data.writeString(expireTime);
					// The flag crosses as 1 or 0.
					_data.writeInt(((isLogined) ? (1) : (0)));
					_data.writeMap(params);
					mRemote.transact(Stub.TRANSACTION_bindAccount, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void cancelBind(java.lang.String msgId, java.lang.String domain,
					java.lang.String account) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msgId);
					_data.writeString(domain);
					_data.writeString(account);
					mRemote.transact(Stub.TRANSACTION_cancelBind, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendMessage(java.lang.String msgId, java.lang.String domain,
					java.util.Map params) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msgId);
					_data.writeString(domain);
					_data.writeMap(params);
					mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void reportInfo(java.lang.String msgId, java.lang.String domain,
					java.util.Map params) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msgId);
					_data.writeString(domain);
					_data.writeMap(params);
					mRemote.transact(Stub.TRANSACTION_reportInfo, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isConnected() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// No arguments: only the token is sent.
					mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in declaration order, register at +0 through
		 * isConnected at +6; both processes must use the same numbers or calls land in the wrong
		 * case.
		 */
		static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isRegistered = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_bindAccount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_cancelBind = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_sendMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_reportInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_isConnected = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
	}

	/**
	 * params crosses through writeMap and readHashMap, so the service receives a HashMap.
	 */
	public void register(java.lang.String msgId, java.lang.String domain, java.lang.String appKey,
			java.lang.String productVersion, java.util.Map params)
			throws android.os.RemoteException;

	/**
	 * One of only two calls, with isConnected, that return a value.
	 */
	public boolean isRegistered(java.lang.String domain) throws android.os.RemoteException;

	/**
	 * Eight strings, a flag and a map, sent in declaration order.
	 */
	public void bindAccount(java.lang.String msgId, java.lang.String account,
			java.lang.String domain, java.lang.String productKey, java.lang.String productVersion,
			java.lang.String signature, java.lang.String nonce, java.lang.String expireTime,
			boolean isLogined, java.util.Map params) throws android.os.RemoteException;

	/**
	 * Takes domain before account, the reverse of bindAccount's account before domain; swapping
	 * them still compiles since both are strings.
	 */
	public void cancelBind(java.lang.String msgId, java.lang.String domain, java.lang.String account)
			throws android.os.RemoteException;

	/**
	 * Same signature and wire layout as reportInfo; only the transaction code tells them apart.
	 */
	public void sendMessage(java.lang.String msgId, java.lang.String domain, java.util.Map params)
			throws android.os.RemoteException;

	public void reportInfo(java.lang.String msgId, java.lang.String domain, java.util.Map params)
			throws android.os.RemoteException;

	/**
	 * Sends only the token and reads back an int flag.
	 */
	public boolean isConnected() throws android.os.RemoteException;
}
