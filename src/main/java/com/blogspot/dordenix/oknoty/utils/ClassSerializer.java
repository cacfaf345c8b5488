/*
 * Converts a Serializable object to a Java-serialization byte array and back, using only in-memory
 * streams. Both directions log any failure and rethrow it wrapped in a RuntimeException, so
 * callers never handle a checked exception. Bytes from toBytes are meant for fromBytes with the
 * same type argument.
 */
package com.blogspot.dordenix.oknoty.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ClassSerializer<T extends Serializable> {

    public byte[] toBytes(T object) {
        ByteArrayOutputStream bos = null;
        ObjectOutput out = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            // The array is copied out here, before the finally block closes both streams.
            return bos.toByteArray();
        } catch (Exception e) {
            // With a null context, Logger writes no log file on API 23 and up, only to logcat.
            Logger.error("ClassSerializer::toBytes, Exception: " + e.getMessage(), null);
            throw new RuntimeException(e);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Logger.error("ClassSerializer::toBytes, Exception: " + e.getMessage(), null);
                throw new RuntimeException(e);
            }
        }
    }

    public T fromBytes(byte[] bytes) {
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // The cast is unchecked because of type erasure, so bytes holding another type fail
            // only where the caller uses the result.
            return (T) in.readObject();
        } catch (Exception e) {
            Logger.error("ClassSerializer::fromBytes, Exception: " + e.getMessage(), null);
            throw new RuntimeException(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Logger.error("ClassSerializer::fromBytes, Exception: " + e.getMessage(), null);
                throw new RuntimeException(e);
            }
        }
    }
}
