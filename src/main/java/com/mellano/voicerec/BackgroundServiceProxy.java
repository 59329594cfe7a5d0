/*
 * Turns each IBackgroundService call into a synchronous binder transaction on one stored IBinder,
 * and turns the reply back into a Java return value or exception. Every remote method follows the
 * same path. It takes a request and a reply Parcel from the pool, writes the interface token, and
 * writes the arguments in parameter order. It then transacts under that method's integer code,
 * rethrows any exception the service reported, reads at most one result, and returns both parcels
 * in a finally block. The proxy shares no state between calls other than the binder, so it imposes
 * no call order of its own.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Client-side binder proxy for IBackgroundService; each call marshals its
// arguments under a fixed transaction code understood by the service stub.
class BackgroundServiceProxy implements IBackgroundService {
   /**
    * Every transaction goes through this binder, and asBinder hands it out unchanged. The
    * constructor does not check it for null, so a null binder only shows up when the first remote
    * method reaches transact.
    */
   private IBinder remote;

   /**
    * The binder is stored as given, with no descriptor query. What marks calls as belonging to
    * this interface is the token each method writes, which the receiving stub can compare against
    * its own descriptor.
    */
   BackgroundServiceProxy(IBinder remote) {
      this.remote = remote;
   }

   @Override
   public void clearLastWorkQueue() throws RemoteException {
      // Both parcels come from the Parcel pool rather than being built fresh. A void method with
      // no arguments still needs the reply parcel, because the service writes an exception header
      // into it.
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         // The token must be the first thing in the request, because a generated stub reads and
         // checks it before it reads any argument.
         data.writeInterfaceToken(getInterfaceDescriptor());

         // Flags 0 make this a two-way call: the calling thread blocks until the service has
         // finished and written its reply. Code 62 is meaningful only if the stub's dispatcher
         // maps the same number to clearLastWorkQueue.
         remote.transact(62, data, reply, 0);
         // readException consumes the status header at the start of the reply. If the service
         // wrote one of the exception types Parcel supports, it is rethrown here in the caller.
         // Otherwise the read position moves past the header, so any result read next lines up.
         reply.readException();

      } finally {
         // Running in finally, the recycle calls return both parcels to the pool even when
         // transact or readException throws. Neither parcel may be touched afterwards, which is
         // why every result is read before the finally block runs.
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public IBinder asBinder() {
      // This returns the same object passed to the constructor. Callers can use it to compare two
      // proxies for the same service or to attach a death notification.
      return remote;
   }

   public String getInterfaceDescriptor() {
      // This literal is written at the head of every request. It must match the service stub's
      // descriptor exactly, or the stub's interface check fails for every call.
      return "com.mellano.voicerec.IBackgroundService";
   }

   @Override
   public int getState() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // This call sends only the token, under code 3, and expects a single int in the reply.
         remote.transact(3, data, reply, 0);
         reply.readException();

         // The int is returned as the service wrote it; the proxy applies no range check or
         // mapping.
         return reply.readInt();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   @Override
   public Bundle getBundle(String code) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // writeString accepts null and marks it with a negative length, so a null code reaches
         // the service as null, not as an empty string.
         data.writeString(code);

         // Both getBundle and getSettings send exactly one string and return a nullable Bundle.
         // Only the codes 34 and 35 tell the stub which of the two is meant.
         remote.transact(34, data, reply, 0);
         reply.readException();

         // A nullable Parcelable is sent as an int marker followed by the object. A reply of 0
         // yields null. A reply of 1 followed by the Bundle's bytes has the Bundle rebuilt by its
         // CREATOR from the current read position.
         if ( reply.readInt() != 0 )
            return Bundle.CREATOR.createFromParcel(reply);
         return null;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public String getText(int index, String code) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // The stub must read in this exact order, an int and then a string. If it read the string
         // first, it would take the index bytes as a string length and misread the rest of the
         // request.
         data.writeInt(index);
         data.writeString(code);

         remote.transact(46, data, reply, 0);
         reply.readException();

         // readString returns null if the service wrote a null string, so callers of getText must
         // allow for a null result.
         return reply.readString();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void setState(int mode) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // The mode value is sent unchecked; any range rules are enforced, if at all, by the
         // service.
         data.writeInt(mode);

         remote.transact(5, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void basicTypes(int index, long frame, boolean change, float peak, double percentTextSim, String word) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // The six arguments are laid out in declaration order. For example, index 2, frame 100L,
         // change true, peak 0.5f, percentTextSim 0.75 and word "go" are written as int 2, long
         // 100, int 1, float 0.5, double 0.75 and then the string. The stub must read the same
         // types in the same order.
         data.writeInt(index);
         data.writeLong(frame);
         // Parcel has no boolean write here, so true travels as 1 and false as 0. The matching
         // read on the other side treats any nonzero int as true.
         data.writeInt(change ? 1 : 0);
         data.writeFloat(peak);
         data.writeDouble(percentTextSim);
         data.writeString(word);

         remote.transact(72, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void registerCallback(IBackgroundServiceCallback callback) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // Only the callback's binder crosses the process boundary, not the Java object. A null
         // callback is sent as a null binder rather than causing a NullPointerException in this
         // proxy.
         data.writeStrongBinder(callback != null ? callback.asBinder() : null);

         // Code 1 equals IBinder.FIRST_CALL_TRANSACTION, the lowest code reserved for user-defined
         // calls. Every code in this class is a small positive number within that user range.
         remote.transact(1, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void loadGrammar(String extra, String locale, int mode, String[] words) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(extra);
         data.writeString(locale);
         data.writeInt(mode);
         // writeStringArray writes the element count and then each string, with null elements
         // allowed. A null array is written as a count of -1, which the reading side can turn back
         // into null.
         data.writeStringArray(words);

         remote.transact(50, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void loadGrammarFromText(String code, String extra, String locale, int mode, String[] words) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // The layout is the same as in loadGrammar with one string, code, placed in front. The
         // stub for code 51 must therefore read five values where code 50 reads four.
         data.writeString(code);
         data.writeString(extra);
         data.writeString(locale);
         data.writeInt(mode);
         data.writeStringArray(words);

         remote.transact(51, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void setActive(boolean enabled) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeInt(enabled ? 1 : 0);

         remote.transact(4, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean setValue(String code, String id) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         data.writeString(id);

         // Boolean results use the same int encoding in reverse: any nonzero int in the reply
         // returns true, and 0 returns false.
         remote.transact(33, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean setValueForGroup(String package_, String access, int defaultMode) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // The parameter name carries a trailing underscore because package is a Java keyword. It
         // is sent as an ordinary string.
         data.writeString(package_);
         data.writeString(access);
         data.writeInt(defaultMode);

         remote.transact(23, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean submitJob(String package_, String extra, String locale, Bundle bundle) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(package_);
         data.writeString(extra);
         data.writeString(locale);
         // The optional Bundle uses the same marker scheme as the replies: 1 followed by the
         // Bundle's contents, or 0 alone when it is null. The stub must branch on the marker
         // before it tries to read a Bundle.
         if ( bundle != null ) {
            data.writeInt(1);
            // Flags 0 mark this as an ordinary argument write, not a return value, so the Bundle's
            // parcelable contents are written in full.
            bundle.writeToParcel(data, 0);
         } else {
            data.writeInt(0);
         }

         remote.transact(39, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean submitJobWithPriority(String package_, String extra, String locale, Bundle bundle, int flags) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(package_);
         data.writeString(extra);
         data.writeString(locale);
         if ( bundle != null ) {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
         } else {
            data.writeInt(0);
         }
         // flags comes after the optional Bundle, so its position depends on the marker. With a
         // null Bundle, the int follows the 0 marker directly. Otherwise it follows the Bundle's
         // bytes, and the stub can find it only after reading the Bundle itself.
         data.writeInt(flags);

         // submitJob and submitJobWithPriority share a prefix but use different codes, 39 and 40.
         // The stub knows from the code whether a trailing flags int is present.
         remote.transact(40, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean enableGrammar(String id, String value, boolean selected) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(id);
         data.writeString(value);
         // selected is encoded as 1 or 0 after the two strings, matching the boolean convention
         // used throughout.
         data.writeInt(selected ? 1 : 0);

         remote.transact(53, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean setFlag(String id, boolean flag) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(id);
         data.writeInt(flag ? 1 : 0);

         remote.transact(42, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public int queryState(int index) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeInt(index);

         // queryState, queryCount and queryLimit each send one int and read back one int, and they
         // differ only in code: 27, 30 and 32. Sending one under another's code would still parse
         // cleanly but reach a different handler.
         remote.transact(27, data, reply, 0);
         reply.readException();

         return reply.readInt();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public Intent recognize(String code, String extra, boolean change) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         data.writeString(extra);
         // The request has the same shape as recognizeUsingMode, two strings then a boolean int.
         // Codes 65 and 67 are the only difference on the wire.
         data.writeInt(change ? 1 : 0);

         remote.transact(65, data, reply, 0);
         reply.readException();

         // An Intent reply uses the nullable Parcelable marker too. A 0 returns null without
         // reading further, and any nonzero value is followed by the Intent's contents, read
         // through Intent.CREATOR.
         if ( reply.readInt() != 0 )
            return Intent.CREATOR.createFromParcel(reply);
         return null;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public Bundle getSettings(String code) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);

         remote.transact(35, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return Bundle.CREATOR.createFromParcel(reply);
         return null;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public String readValue(String code, String id, int index) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         data.writeString(id);
         data.writeInt(index);

         remote.transact(47, data, reply, 0);
         reply.readException();

         // The reply carries a single string, which may be null; the service's exception header
         // has already been consumed above.
         return reply.readString();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void pause() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(8, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void unregisterCallback(IBackgroundServiceCallback callback) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // Unregistering sends the callback's binder just as registration does. Within one
         // receiving process, the same remote binder arrives as the same IBinder object, so the
         // service can match it against an earlier registration.
         data.writeStrongBinder(callback != null ? callback.asBinder() : null);

         remote.transact(2, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void putValue(String code, String id) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         data.writeString(id);

         remote.transact(45, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void putFlag(String code, boolean flag) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         // putFlag and updateFlag send the same string and int layout under codes 43 and 44, so
         // only the code separates their handling on the service side.
         data.writeInt(flag ? 1 : 0);

         remote.transact(43, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void setMuted(boolean muted) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeInt(muted ? 1 : 0);

         remote.transact(6, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public int queryCount(int index) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeInt(index);

         // The count arrives as a raw int. A negative value would be passed straight through,
         // since the proxy does no validation.
         remote.transact(30, data, reply, 0);
         reply.readException();

         return reply.readInt();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public Intent recognizeUsingMode(String code, String extra, boolean change) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         data.writeString(extra);
         data.writeInt(change ? 1 : 0);

         remote.transact(67, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return Intent.CREATOR.createFromParcel(reply);
         return null;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void resume() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(9, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void updateFlag(String code, boolean flag) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         data.writeInt(flag ? 1 : 0);

         remote.transact(44, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void setListening(boolean recording) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeInt(recording ? 1 : 0);

         remote.transact(7, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean hasKey(String code) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);

         // Any nonzero reply int means true. For example, a stub that writes 1 or even 7 makes
         // hasKey return true, and only 0 gives false.
         remote.transact(38, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean isGrammarEnabled(String extra, String locale) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(extra);
         data.writeString(locale);

         remote.transact(52, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public int queryLimit(int index) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeInt(index);

         remote.transact(32, data, reply, 0);
         reply.readException();

         return reply.readInt();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void stop() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(10, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void setDebug(boolean debug) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeInt(debug ? 1 : 0);

         remote.transact(13, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean remove(String locale) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(locale);

         remote.transact(41, data, reply, 0);
         // The boolean decoding is the same as in the other predicate calls; a RemoteException
         // from transact skips it and still recycles both parcels.
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean setExpectedGrammar(String code, String extra) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         data.writeString(extra);

         // Setter code 55 and getter code 54 are paired, and so are 57 and 56 for the rule name.
         // The stub's switch must keep each pair apart even though their arguments are similar.
         remote.transact(55, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public String getExpectedGrammar(String extra) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(extra);

         remote.transact(54, data, reply, 0);
         reply.readException();

         return reply.readString();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void start() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(11, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void cancelTimer(int volume) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // The int is passed through as given, with no clamping to any range.
         data.writeInt(volume);

         remote.transact(37, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void setTestOnlyMode(boolean change) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // The boolean goes out as 1 or 0, like every other boolean argument here.
         data.writeInt(change ? 1 : 0);

         remote.transact(60, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean setExpectedRuleName(String extra, String locale) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(extra);
         data.writeString(locale);

         remote.transact(57, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public String getExpectedRuleName(String extra) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(extra);

         remote.transact(56, data, reply, 0);
         reply.readException();

         return reply.readString();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void cancel() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(12, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void setPaused(boolean enabled) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeInt(enabled ? 1 : 0);

         remote.transact(63, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean checkRuleParse(String code, String extra) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         data.writeString(extra);

         remote.transact(58, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public Intent recognizeSecondPass(String extra) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(extra);

         remote.transact(66, data, reply, 0);
         reply.readException();

         // An Intent is rebuilt only when the marker is nonzero. Returning from inside try still
         // runs finally, so the reply is recycled only after createFromParcel has finished reading
         // it.
         if ( reply.readInt() != 0 )
            return Intent.CREATOR.createFromParcel(reply);
         return null;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public Intent getParseString(String extra, String locale) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(extra);
         data.writeString(locale);

         remote.transact(68, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return Intent.CREATOR.createFromParcel(reply);
         return null;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void setWakeMode(boolean wakeLock) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         // setWakeMode uses the same single-boolean layout as setMuted, setDebug and setPaused,
         // under its own code 64.
         data.writeInt(wakeLock ? 1 : 0);

         remote.transact(64, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean isRunning() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // Only the token is sent. The reply holds the exception header and one int, which is
         // decoded as a boolean.
         remote.transact(14, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public Intent getParseArray(String code, String extra) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);
         data.writeString(extra);

         remote.transact(69, data, reply, 0);
         reply.readException();

         // getParseArray and getParseString both return a nullable Intent but send different
         // inputs under codes 69 and 68. The reply decoding is identical.
         if ( reply.readInt() != 0 )
            return Intent.CREATOR.createFromParcel(reply);
         return null;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public String getData(String code) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(code);

         remote.transact(70, data, reply, 0);
         reply.readException();

         // getData and getDataWithArg return a nullable string read after the exception header.
         // Their requests differ only by the extra string argument and the codes, 70 and 71.
         return reply.readString();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void reset() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // Calls that send only the token and return nothing differ solely by code, here 16.
         // Changing a number on one side without the other sends the call to a different handler,
         // not to an error.
         remote.transact(16, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public String getDataWithArg(String locale, String text) throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());
         data.writeString(locale);
         data.writeString(text);

         remote.transact(71, data, reply, 0);
         reply.readException();

         return reply.readString();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void refresh() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // Code 17 carries no arguments, so any payload that a stub for this code tries to read
         // would be missing from the request.
         remote.transact(17, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void reload() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(15, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void clear() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // Even with no result, the reply is still checked with readException, so a failure inside
         // the service reaches the caller instead of being dropped silently.
         remote.transact(18, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void wake() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(19, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void sleep() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(20, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void flush() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(21, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void sync() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(22, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public int getCount() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // getCount reads one int and returns it directly, under code 24.
         remote.transact(24, data, reply, 0);
         reply.readException();

         return reply.readInt();
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void startSpeaking() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(25, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void stopSpeaking() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(26, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void startListening() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // Like every other call here, this one blocks until the service replies, so it waits on
         // the service even when the service returns at once.
         remote.transact(28, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void stopListening() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(29, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void update() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(31, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean isActive() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(36, data, reply, 0);
         reply.readException();

         // Boolean decoding matches isListening and isRunning: nonzero becomes true.
         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public boolean isListening() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         remote.transact(48, data, reply, 0);
         reply.readException();

         if ( reply.readInt() != 0 )
            return true;
         return false;
      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void connect() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // connect sends only the token under code 49. Any setup it does happens in the service;
         // the proxy keeps no connected state.
         remote.transact(49, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void resetGrammars() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // Codes 59 and 61 both take no arguments and return nothing. Whatever they do to grammar
         // data is carried out entirely by the service.
         remote.transact(59, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

   @Override
   public void clearSecondPassGrammars() throws RemoteException {
      Parcel data = Parcel.obtain(), reply = Parcel.obtain();
      try {
         data.writeInterfaceToken(getInterfaceDescriptor());

         // This is the last void call in the class; it follows the same obtain, token, transact,
         // readException and recycle sequence as all the others.
         remote.transact(61, data, reply, 0);
         reply.readException();

      } finally {
         reply.recycle();
         data.recycle();
      }
   }

}
