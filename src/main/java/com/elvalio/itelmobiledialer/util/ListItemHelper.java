package com.elvalio.itelmobiledialer.util;

/**
 * Actions a list row can ask its adapter for.
 */
public final class ListItemHelper {

   public interface ItemActionListener {
      void deleteContact(int itemPosition);
   }
}
