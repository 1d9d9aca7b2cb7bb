/*
 * Defines a Binder interface for a remote update service, and the Stub and Proxy pair that carries
 * its five calls between processes. A client calls a Proxy method, which writes the interface
 * token and the arguments into a Parcel and transacts with a numeric code. The service's Stub
 * receives it in onTransact, checks the token, reads the arguments in the same order, calls the
 * subclass's implementation and writes any result back. Argument order and transaction codes must
 * match on both sides, so a new method needs a new code, a Proxy writer and an onTransact case.
 */
package com.teltelio.android.httpresume;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISoftUpdateService extends IInterface{
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ISoftUpdateService {
		private static final String DESCRIPTOR = "com.teltelio.android.httpresume.ISoftUpdateService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// can find it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISoftUpdateService interface,
		 * generating a proxy if needed.
		 */
		public static ISoftUpdateService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A binder from the same process yields the Stub itself, so calls skip parceling; a
			// binder from another process gets a Proxy.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISoftUpdateService))) {
				return ((ISoftUpdateService) iin);
			}
			return new ISoftUpdateService.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers descriptor queries from the framework without a token check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_chkSoftVersion: {
				// Throws SecurityException if the token the Proxy wrote does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				// Booleans travel as ints: the Proxy writes 1 or 0, and any non-zero value reads
				// back as true.
				_arg0 = (0 != data.readInt());
				this.chkSoftVersion(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_startApkFile: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				// Strings must be read in the order the Proxy wrote them, path first and then
				// apkName.
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				this.startApkFile(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_stopApkFile: {
				data.enforceInterface(DESCRIPTOR);
				this.stopApkFile();
				reply.writeNoException();
				return true;
			}
			
			case TRANSACTION_getApkSize: {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _result = this.getApkSize();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
			
			case TRANSACTION_isStop:{
				data.enforceInterface(DESCRIPTOR);
                boolean _result = this.isStop();
                reply.writeNoException();
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
			}
			}
			
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISoftUpdateService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void chkSoftVersion(boolean bToast) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((bToast) ? (1) : (0)));
					// Flag 0 makes the call synchronous, so it blocks until the service replies.
					mRemote.transact(Stub.TRANSACTION_chkSoftVersion, _data,
							_reply, 0);
					// Rethrows on the caller's side any exception that the Stub reported in place
					// of writeNoException.
					_reply.readException();
				} finally {
					// Both Parcels are recycled in finally, so they go back to the pool even when
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void startApkFile(String path, String apkName)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(path);
					_data.writeString(apkName);
					mRemote.transact(Stub.TRANSACTION_startApkFile, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void stopApkFile() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopApkFile, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public java.lang.String getApkSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getApkSize, _data, _reply,
                            0);
                    _reply.readException();
                    // The result is read only after readException, in the same order as the Stub's
                    // writeNoException then writeString.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
			
			public boolean isStop() throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isStop, _data, _reply,
                            0);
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
		 * Each code is an offset from FIRST_CALL_TRANSACTION; reordering them breaks any client
		 * built with a different numbering.
		 */
		static final int TRANSACTION_chkSoftVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_startApkFile = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_stopApkFile = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getApkSize = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isStop = (IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	public void chkSoftVersion(boolean bToast) throws RemoteException;

	public void startApkFile(String path, String apkName)
			throws RemoteException;

	public void stopApkFile() throws RemoteException;
	
	public String getApkSize() throws RemoteException;
	
	public boolean isStop() throws RemoteException;
}
