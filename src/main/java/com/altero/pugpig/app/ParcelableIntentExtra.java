/*
 * Hands any object through an Intent within one process. Each write parks the object in a shared
 * table under a fresh key, and each read removes it by that key. As a result, each written key
 * hands its object over only once.
 */
package com.altero.pugpig.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.UUID;

/**
 * Carries any object (a Method, an Object[], a runnable) in an Intent within this process. Only a
 * key goes into the Parcel; the object waits in a table until the Parcel is read back. A Parcel
 * read in another process (or after the process was restarted) finds no object: object() is null.
 */
public class ParcelableIntentExtra implements Parcelable
{
  /**
   * A new random value for each process, so a key written by an earlier process never matches this
   * process's table.
   */
  private static final String                  processKey = UUID.randomUUID().toString();
  private static final HashMap<String, Object> inFlight   = new HashMap<String, Object>();
  /**
   * Incremented only while holding the inFlight lock. Together with processKey it makes every key
   * distinct: processKey#0, processKey#1, and so on.
   */
  private static int                           nextKey;

  private Object object;

  public static final Creator<ParcelableIntentExtra> CREATOR = new Creator<ParcelableIntentExtra>()
  {
    @Override
    public ParcelableIntentExtra createFromParcel(Parcel source)
    {
      String key = source.readString();
      synchronized (inFlight)
      {
        // Removing the entry means a second read of the same key gets a null object.
        return new ParcelableIntentExtra(inFlight.remove(key));
      }
    }

    @Override
    public ParcelableIntentExtra[] newArray(int size)
    {
      return new ParcelableIntentExtra[size];
    }
  };

  public ParcelableIntentExtra(Object o)
  {
    object = o;
  }

  public Object object()
  {
    return object;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    synchronized (inFlight)
    {
      // Every write parks the object under a new key, so writing one extra twice leaves two
      // entries, and each entry is handed out once.
      String key = processKey + "#" + (nextKey++);
      inFlight.put(key, object);
      dest.writeString(key);
    }
  }

  /** Called when a screen of the class with this canonical name is presented; nothing keeps count. */
  public static void pushIntent(String cls)
  {
  }

  /** Called when that screen finishes. */
  public static void popIntent(String cls)
  {
  }
}
