package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte buffer in which SIP messages are built and read. {@code length} is the number of
 * bytes in use; a caller may lower it to drop trailing bytes. Two buffers are equal when their
 * contents are equal.
 */
public final class ByteArray implements Serializable {
   private static final long serialVersionUID = 1L;

   private byte[] data;
   public int length = 0;

   public ByteArray() {
      this(64);
   }

   public ByteArray(int capacity) {
      data = new byte[Math.max(capacity, 16)];
   }

   public ByteArray(String text) {
      this(text == null ? 16 : text.length() + 16);
      if (text != null) {
         append(text);
      }
   }

   private void ensure(int extra) {
      if (length + extra > data.length) {
         data = Arrays.copyOf(data, Math.max(data.length * 2, length + extra));
      }
   }

   private ByteArray appendBytes(byte[] bytes, int count) {
      ensure(count);
      System.arraycopy(bytes, 0, data, length, count);
      length += count;
      return this;
   }

   public ByteArray append(String text) {
      byte[] bytes = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
      return appendBytes(bytes, bytes.length);
   }

   public ByteArray append(ByteArray other) {
      if (other == null) {
         return append((String) null);
      }
      return appendBytes(other.data, other.length);
   }

   public ByteArray append(int value) {
      return append(String.valueOf(value));
   }

   public ByteArray append(long value) {
      return append(String.valueOf(value));
   }

   public ByteArray append(char value) {
      return append(String.valueOf(value));
   }

   public void reset() {
      length = 0;
   }

   public boolean isEmpty() {
      return length == 0;
   }

   /** The bytes in use, as a new array. */
   public byte[] getBytes() {
      return Arrays.copyOf(data, length);
   }

   /** Index of the first occurrence of {@code text}, or -1 when it does not occur. */
   public int iTelStrstr(String text) {
      return indexOf(text.getBytes(StandardCharsets.UTF_8), 0);
   }

   private int indexOf(byte[] pattern, int from) {
      outer:
      for (int i = from; i <= length - pattern.length; i++) {
         for (int j = 0; j < pattern.length; j++) {
            if (data[i + j] != pattern[j]) {
               continue outer;
            }
         }
         return i;
      }
      return -1;
   }

   /**
    * Appends to {@code out} the bytes that follow {@code key}, up to the next carriage return (or
    * the end), at most {@code max} bytes. Returns the number of bytes copied, or -1 when the key
    * does not occur.
    */
   public int getStrValueUptoSlashR(String key, ByteArray out, int max) {
      byte[] pattern = key.getBytes(StandardCharsets.UTF_8);
      int start = indexOf(pattern, 0);
      if (start < 0) {
         return -1;
      }
      start += pattern.length;
      int end = start;
      while (end < length && data[end] != '\r' && end - start < max) {
         end++;
      }
      out.ensure(end - start);
      System.arraycopy(data, start, out.data, out.length, end - start);
      out.length += end - start;
      return end - start;
   }

   public boolean equals(ByteArray other) {
      if (other == null || other.length != length) {
         return false;
      }
      for (int i = 0; i < length; i++) {
         if (data[i] != other.data[i]) {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof ByteArray && equals((ByteArray) other);
   }

   @Override
   public int hashCode() {
      int hash = 1;
      for (int i = 0; i < length; i++) {
         hash = 31 * hash + data[i];
      }
      return hash;
   }

   @Override
   public String toString() {
      return new String(data, 0, length, StandardCharsets.UTF_8);
   }
}
