/*
 * Lets one process ask another for two storage size arrays and whether a second external storage
 * is in use, over Binder. A caller turns an IBinder into an IStorageInfo with Stub.asInterface.
 * Inside the same process it gets the Stub object itself; otherwise it gets a Proxy that writes a
 * request Parcel, sends it with a transaction code and reads the reply. On the serving side,
 * Stub.onTransact maps each code to the matching abstract method, which a subclass implements, and
 * writes the result back. Both sides must agree on DESCRIPTOR and on the code numbering.
 */
package com.almero.app.multitasking.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStorageInfo extends android.os.IInterface {

	 public abstract long[] getExternalStorageSize() throws android.os.RemoteException;

	 public abstract long[] getSecondExternalStorageSize() throws android.os.RemoteException;

	 public abstract boolean usedSecondExternalStorage() throws android.os.RemoteException;

	 public static abstract class Stub extends android.os.Binder implements IStorageInfo {
		 
		 /**
		  * Written as the interface token of every call and checked on receipt, so a request built
		  * for another interface is rejected; it must be identical on both sides.
		  */
		 private static final java.lang.String DESCRIPTOR = "com.almero.app.multitasking.aidl.IStorageInfo";

	     /** Construct the stub and attach it to the interface. */
	     public Stub() {
	         // Registering the descriptor lets queryLocalInterface on this binder return the stub
	         // itself, which is how asInterface avoids marshalling for same-process callers.
	         this.attachInterface(this, DESCRIPTOR);
	     }
	     
	     /**
	      * Cast an IBinder object into an IStorageInfo interface,
	      * generating a proxy if needed.
	      */
	     public static IStorageInfo asInterface(android.os.IBinder obj) {
	         // A null binder yields null rather than a proxy.
	         if ((obj == null)) {
	             return null;
	         }
	         android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	         if (((iin != null) && (iin instanceof IStorageInfo))) {
	             return ((IStorageInfo) iin);
	         }
	         // No local object matched, so the binder lives in another process and every call must
	         // be marshalled through a Proxy.
	         return new IStorageInfo.Stub.Proxy(obj);
	     }
	     
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; reordering or renumbering them breaks any
		 * peer that still uses the old numbering.
		 */
		static final int TRANSACTION_getExternalStorageSize       = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getSecondExternalStorageSize = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_usedSecondExternalStorage    = (IBinder.FIRST_CALL_TRANSACTION + 2);
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
	        // Answers the framework's descriptor query, with no interface token check.
	        case INTERFACE_TRANSACTION: {
	            reply.writeString(DESCRIPTOR);
	            return true;
	        }
	        case TRANSACTION_getExternalStorageSize: {
	            // Throws SecurityException before the method runs if the caller's token is not
	            // DESCRIPTOR.
	            data.enforceInterface(DESCRIPTOR);
	            long[] _result = this.getExternalStorageSize();
	            // The no-exception marker must come before the result, since Proxy calls
	            // readException before it reads any value.
	            reply.writeNoException();
	            reply.writeLongArray(_result);
	            return true;
	        }
			case TRANSACTION_getSecondExternalStorageSize: {
	            data.enforceInterface(DESCRIPTOR);
	            long[] _result = this.getSecondExternalStorageSize();
	            reply.writeNoException();
	            reply.writeLongArray(_result);
	            return true;
	        }
			case TRANSACTION_usedSecondExternalStorage: {
	            data.enforceInterface(DESCRIPTOR);
	            boolean _result = this.usedSecondExternalStorage();
	            reply.writeNoException();
	            // Booleans travel as an int, 1 for true and 0 for false; Proxy treats any nonzero
	            // value as true.
	            reply.writeInt(((_result)?(1):(0)));
	            return true;
	        }
			}
			// Codes not handled here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	     
		private static class Proxy implements IStorageInfo {
	         private android.os.IBinder mRemote;
	         
	         Proxy(android.os.IBinder remote) {
	             mRemote = remote;
	         }
	         
	         @Override
	         public IBinder asBinder() {
	             return mRemote;
	         }
	         
	         public java.lang.String getInterfaceDescriptor() {
	             return DESCRIPTOR;
	         }
	         
	         @Override
	         public long[] getExternalStorageSize() throws android.os.RemoteException {
	             android.os.Parcel _data = android.os.Parcel.obtain();
	             android.os.Parcel _reply = android.os.Parcel.obtain();
	             long[] _result;
	             try {
	                 _data.writeInterfaceToken(DESCRIPTOR);
	                 // Flags 0 makes this a blocking two-way call, so the thread waits for the
	                 // reply.
	                 mRemote.transact(TRANSACTION_getExternalStorageSize, _data, _reply, 0);
	                 // Rethrows an exception that the remote side wrote into the reply, so the
	                 // result is only read after a successful call.
	                 _reply.readException();
	                 // A null array written by the other side comes back as null here.
	                 _result = _reply.createLongArray();
	             } finally {
	                 // Both parcels go back to the pool in finally, even when transact or
	                 // readException throws; neither may be used after this.
	                 _reply.recycle();
	                 _data.recycle();
	             }
	             return _result;
	         }
	         
	         @Override
	         public long[] getSecondExternalStorageSize() throws android.os.RemoteException {
	             android.os.Parcel _data = android.os.Parcel.obtain();
	             android.os.Parcel _reply = android.os.Parcel.obtain();
	             long[] _result;
	             try {
	                 _data.writeInterfaceToken(DESCRIPTOR);
	                 mRemote.transact(TRANSACTION_getSecondExternalStorageSize, _data, _reply, 0);
	                 _reply.readException();
	                 _result = _reply.createLongArray();
	             } finally {
	                 _reply.recycle();
	                 _data.recycle();
	             }
	             return _result;
	         }
	         
	         @Override
	         public boolean usedSecondExternalStorage() throws android.os.RemoteException {
	             android.os.Parcel _data = android.os.Parcel.obtain();
	             android.os.Parcel _reply = android.os.Parcel.obtain();
	             boolean _result;
	             try {
	                 _data.writeInterfaceToken(DESCRIPTOR);
	                 mRemote.transact(TRANSACTION_usedSecondExternalStorage, _data, _reply, 0);
	                 _reply.readException();
	                 _result = (0 != _reply.readInt());
	             } finally {
	                 _reply.recycle();
	                 _data.recycle();
	             }
	             return _result;
	         }
	     }
	 }
	}
